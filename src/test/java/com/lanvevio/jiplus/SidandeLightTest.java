/*
 * Checks the light effect rules in EffectCatalog and EffectSettings as plain logic. It then pairs
 * a SidandeLampStandIn from a launched MainActivity through the settings dialogs and writes
 * brightness, hue, effect and power through the service's AccountStore. bluetoothOn runs before
 * each test, granting the scan, connect and location permissions and switching the default adapter
 * on. pairLamp goes through the notice, consent, scan, candidate and confirm steps in order,
 * idling the main looper after each click so that the next dialog exists. The frame test compares
 * lamp.state() after each write. saveLampPreset is a helper kept at package level.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Sidande 流光 190 lights: the effect rules, and from the start scan, pair, brightness, colour and
 * effects written to the lamp stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SidandeLightTest {
    /**
     * This single application instance is the one that bluetoothOn grants permissions to and that
     * the plain-logic checks run under.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Effect 16 is disabled, so its index is −1. step skips disabled ids: forward from 15 lands on
     * 20, so 16 to 19 are all skipped; forward from 20 wraps round to 0, and back from 20 returns
     * to 15.
     */
    @Test public void disabledEffectsAreSkippedAndRefused() {
        assertFalse(EffectCatalog.isEffectEnabled(16));
        assertEquals(-1, EffectCatalog.effectIndex(16));
        assertEquals(20, EffectCatalog.idAt(EffectCatalog.NAMES.length - 1));
        assertEquals(20, EffectCatalog.step(15, 1));
        assertEquals(0, EffectCatalog.step(20, 1));
        assertEquals(15, EffectCatalog.step(20, -1));
        // From a state whose next effect the command picks, SIDANDE_NEXT_EFFECT must land on 20,
        // the same id that step(15, 1) gives.
        EffectSettings state = new EffectSettings(3, 50, 5600, 0, 100, 15, 50);
        state.applyCommand("SIDANDE_NEXT_EFFECT", 1);
        assertEquals(20, state.effect);
        assertTrue(EffectSettings.isEffectDisabled("SIDANDE_EFFECT_SET:17"));
        assertEquals("该灯效已停用，请重新选择", EffectSettings.describeCommand("SIDANDE_EFFECT_SET:17"));
        assertTrue(EffectCatalog.isLightName("SIS-B190S 01"));
        assertFalse(EffectCatalog.isLightName("zk_knob"));
    }

    @Test public void presetsRoundTripAndPowerRestoresBrightness() {
        // The preset string must survive parsePreset and toCommand unchanged. The first
        // SIDANDE_POWER drops brightness to 0 and the second restores the preset's 60.
        // SIDANDE_NEXT_COLOR moves the hue from 120 to 150, a step of 30.
        EffectSettings state = EffectSettings.parsePreset("SIDANDE_SET:2,60,4000,120,80,3");
        assertEquals("SIDANDE_SET:2,60,4000,120,80,3", state.toCommand());
        state.applyCommand("SIDANDE_POWER", 0);
        assertEquals(0, state.brightness);
        state.applyCommand("SIDANDE_POWER", 0);
        assertEquals(60, state.brightness);
        state.applyCommand("SIDANDE_NEXT_COLOR", 0);
        assertEquals(150, state.hue);
    }

    /**
     * From the start: settings, 灯效与后台, the lamp's notice, scan and pair in its dialog; then,
     * behind the licence gate that the dialog's sliders pass through, brightness, colour and effects
     * written to the lamp as its frames.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
    public void settingsPairTheLampAndItsSettingsAreWrittenAsFrames() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // After pairing, the lamp's address must be listed among the addresses that AccountStore
        // has bound.
        SidandeLampStandIn lamp = pairLamp(activity, "C0:11:22:33:44:55");
        String address = lamp.device().getAddress();
        assertTrue(AccountStore.getBoundAddresses(activity).contains(address));

        // The running KnobService is taken from Start.SERVICES by class name, and its service
        // state is the AccountStore that talks to the lamp.
        AccountStore lights = ((KnobService) Start.SERVICES.get(KnobService.class.getName()).get()).getServiceState();
        assertTrue(lights.isConnected(address));
        assertTrue(lights.setBrightness(40).startsWith("已向 1 盏灯发送"));
        idle();
        // After a brightness of 40, the lamp holds 40 with the other values at their defaults; the
        // first element reads 1 here, 2 after the hue write and 3 after the effect write.
        assertArrayEquals(new int[]{1, 40, 5600, 0, 100, 0}, lamp.state());
        // A hue of −30 must reach the lamp as 330, wrapped into the 0 to 359 range.
        lights.setHue(-30);
        idle();
        assertArrayEquals(new int[]{2, 40, 5600, 330, 100, 0}, lamp.state());
        lights.setEffect(EffectCatalog.idAt(3));
        idle();
        assertEquals(3, lamp.state()[0]);
        assertEquals(EffectCatalog.idAt(3), lamp.state()[5]);
        // The count of frames received so far is noted, so the disabled effect 18 can be shown to
        // return the refusal text without sending any frame.
        int sent = lamp.received().size();
        assertEquals("该灯效已停用，请重新选择", lights.setEffect(18));
        idle();
        assertEquals(sent, lamp.received().size());

        // Power twice: the lamp's brightness goes to 0 and then back to the 40 it had before.
        lights.applyAction("SIDANDE_POWER", 0);
        idle();
        assertEquals(0, lamp.state()[1]);
        lights.applyAction("SIDANDE_POWER", 0);
        idle();
        assertEquals(40, lamp.state()[1]);
    }

    /** 添加设备 → 斯丹德流光 190 → 配置旋钮、按键与自动执行 → 保存当前灯光为预设, saved under this name. */
    static void saveLampPreset(MainActivity activity, String name) {
        // The three entries are clicked in order, with the looper moved on by 1 s after each; the
        // name is then typed into the first EditText found in the first window that Views.windows
        // returns.
        activity.addDevice();
        ShadowLooper.idleMainLooper();
        for (String text : new String[] {"斯丹德流光 190", "配置旋钮、按键与自动执行", "保存当前灯光为预设"}) {
            Views.click(activity, text);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Views.find(Views.windows(activity).get(0), android.widget.EditText.class).setText(name);
        Views.click(activity, "保存");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** 设置 → 灯效与后台 → the lamp's notice, then scan and pair in its dialog: the lamp stand-in, paired and linked. */
    static SidandeLampStandIn pairLamp(MainActivity activity, String mac) {
        // Each step clicks into the dialog that the previous step opened, so the order of these
        // clicks cannot change.
        activity.showPage("settings");
        idle();
        activity.findViewById(R.id.settings_category_devices).performClick();
        activity.findViewById(R.id.settings_lights_background).performClick();
        idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
        idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.sidande_notice_consent)).setChecked(true);
        // The looper is moved on 6 s after consent is ticked, so any timed work the notice posted
        // has run before OK is pressed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        notice.findViewById(R.id.form_ok).performClick();
        idle();
        Dialog pairing = ShadowDialog.getLatestDialog();
        pairing.findViewById(R.id.sidande_scan).performClick();
        // The lamp starts advertising only after the scan was started, so the running scan finds
        // it as the first candidate row.
        SidandeLampStandIn lamp = new SidandeLampStandIn(mac, "SIS-B190S");
        lamp.advertise();
        idle();
        ((ViewGroup) pairing.findViewById(R.id.sidande_candidate_rows)).getChildAt(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        idle();
        // The lamp must accept the link that the confirm step started, and the pairing dialog must
        // have closed by the end.
        assertTrue(lamp.acceptConnection());
        idle();
        assertFalse(pairing.isShowing());
        return lamp;
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock, unlike the
     * idleMainLooper calls that are given a duration.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
