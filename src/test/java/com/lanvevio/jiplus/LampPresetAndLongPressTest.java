package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * From the start: a saved lamp preset taken into a new scene (not sent to the lamps), the plaza's
 * 车友 chips listing that author's shares, and a knob's menu long press resolved by LongPressLabels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class LampPresetAndLongPressTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @After public void forgetTheCar() {
        CarModels.applyCurrent(null, false);
    }

    private void click(String text) {
        Views.click(activity, text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The first visible text view in any window whose text contains part. */
    private TextView findContaining(String part) {
        for (View root : Views.windows(activity)) {
            TextView found = findContaining(root, part);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView findContaining(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findContaining(((ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A lamp paired earlier and its notice accepted: 添加设备 → 斯丹德流光 190 → 配置旋钮、按键与自动执行 →
     * 保存当前灯光为预设, then 使用已保存的灯光预设 → the preset → 新建场景 opens the scene editor with
     * the preset as its step.
     */
    @Test public void aSavedLampPresetStartsANewScene() throws Exception {
        app.getSharedPreferences("sidande_light", Context.MODE_PRIVATE).edit()
                .putStringSet("bound", Collections.singleton("C0:11:22:33:44:55")).commit();
        app.getSharedPreferences("sidande_notice", Context.MODE_PRIVATE).edit().putBoolean("accepted_v1", true).commit();
        activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        SidandeLightTest.saveLampPreset(activity, "阅读灯");
        click("配置旋钮、按键与自动执行");
        click("使用已保存的灯光预设");
        click("阅读灯");
        assertNotNull(findContaining("进入画布后确认保存，不会立即执行"));
        click("新建场景");
        assertEquals("阅读灯", Views.find(Views.windows(activity).get(0), EditText.class).getText().toString());
        assertNotNull(findContaining("满足时执行 阅读灯"));
    }

    /** Opens the service's GATT link to the knob as connectGatt does once the licence check has passed; the knob accepts it. */
    static void openGattLink(KnobService service, KnobBleStandIn knob) throws Exception {
        Field client = KnobService.class.getDeclaredField("gattClient");
        client.setAccessible(true);
        ((BleController) client.get(service)).connectDevice(knob.device(), false, new BleController.GattListener() {
            @Override public void onReady(boolean ok, String tip) { }
            @Override public void onDisconnected() { }
            @Override public void onLog(String msg) { }
            @Override public void onInfo(String key, String value) { }
            @Override public void onPacket(ModelCodeChecker.AdvFrame frame, byte[] raw) { }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(knob.acceptConnection());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * A knob added from the add-device page, its long press bound (menu mode, 功能中心 → 绑定到设备)
     * to 按住暂时小声: held over the knob's GATT link, the press is taken as the quiet hold (LongPressLabels
     * reads the menu shortcut).
     */
    @Test public void aKnobsMenuLongPressRunsItsBoundHold() throws Exception {
        String mac = "AA:BB:CC:DD:EE:21";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        KnobBleStandIn knob = new KnobBleStandIn(mac, "ZEEKR_knob", 70);
        knob.click();
        activity = Start.launchAndAddKnob();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding hold = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), "按住暂时小声", "jilisten:quiet_hold", 0, 0, "APP");
        hold.vehicleProfileId = CarModels.getCurrent().id;
        activity.functionStore.saveBinding(hold);
        activity.showPage("functions");
        ShadowLooper.idleMainLooper();
        click(activity.getItemName(hold));
        click("绑定到设备");
        click("绑定到设备操作");
        click(activity.getDeviceLabel(mac));
        click("长按");
        click("保存绑定");
        assertEquals("已绑定：长按 → 按住暂时小声", ShadowToast.getTextOfLatestToast());

        // Knob input is dispatched only behind the licence check (connectGatt, handleButtonEvent):
        // the link is opened as connectGatt does, then the long press goes where handleButtonEvent
        // hands a GATT long press once the check has passed.
        KnobService service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        openGattLink(service, knob);
        Method quietHold = KnobService.class.getDeclaredMethod("handleQuietHold", String.class, String.class);
        quietHold.setAccessible(true);
        assertEquals(true, quietHold.invoke(service, mac, "gatt"));
        ShadowLooper.idleMainLooper();
        // The hold's JiListen session opened, then stopped at its own readiness check (the licence).
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
    }
}
