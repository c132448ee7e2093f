package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import example.cloud.CloudStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The knob service's state and results on the screens, from the start: the home pill, the
 * 点选车控 picker and a vehicle-property function's form, the EVCC directory of the diagnostics
 * card, the relay page's log upload and the activation page's EVCC line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ServiceScreensTest {
    private CloudStandIn cloud;

    @After public void stop() {
        if (cloud != null) cloud.close();
    }

    /** Every visible text of the shown windows. */
    static String texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : Views.windows(activity)) Start.collectTexts(root, texts);
        return texts.toString();
    }

    static String pill(Activity activity) {
        return ((TextView) activity.findViewById(R.id.stage_status)).getText().toString();
    }

    @Test public void homePillShowsTheEvccAndKnobStateAndFollowsThem() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        await("EVCC on the pill", () -> activity.knobService != null
                && pill(activity).equals("EVCC 已连接 · " + activity.knobService.getDeferReason()));
        // Adding a BLE knob asks the service for a pairing scan; its new status reaches the pill.
        click(activity, "添加设备");
        click(activity, "添加设备，旋钮、按键和灯带");
        click(activity, "蓝牙旋钮 / 按键");
        await("scan status on the pill", () -> pill(activity).equals("EVCC 已连接 · 扫描中"));
        // EVCC withdraws the session: the pill no longer says connected.
        Start.evcc.refuseSessions(true);
        Start.evcc.closeSessions("PERMISSION_DENIED");
        await("EVCC dropped on the pill", () -> pill(activity).equals("EVCC 未授权 · 扫描中"));
    }

    @Test public void pickerListsACategorysEvccPropertiesAndAddsOneWithItsFormFilled() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, "＋ 添加功能");
        click(activity, "点选车控");
        click(activity, "空调");
        // The stand-in's HVAC properties, by their labels.
        await("HVAC rows", () -> find(activity, "空调风量") != null);
        assertNotNull(find(activity, "空调温度"));
        click(activity, "空调风量");
        await("detail", () -> find(activity, "添加为功能") != null);
        assertTrue(texts(activity), texts(activity).contains("HVAC_FAN_SPEED · VHAL · 区域 5 · INT32 · RW"));
        click(activity, "添加为功能");
        // The function is in the library, and its form opens filled in.
        FunctionCatalog.Binding added = null;
        for (FunctionCatalog.Binding binding : activity.functionStore.visibleBindings()) if (binding.propertyId == 356517120) added = binding;
        assertNotNull(added);
        assertEquals(5, added.areaId);
        assertEquals("VHAL", added.source);
        assertNotNull(find(activity, "检查控制属性（不执行）"));
        assertNotNull(find(activity, "356517120"));
    }

    /** 风量 (HVAC fan speed, property 356517120 in area 5) as a function of the current car, its form opened from 功能中心. */
    static FunctionCatalog.Binding openFanForm(MainActivity activity) {
        FunctionCatalog.Binding fan = new FunctionCatalog.Binding(activity.functionStore.newFunctionId(), "风量", "NONE", 356517120, 5, "VHAL");
        fan.vehicleProfileId = CarModels.getCurrent().id;
        activity.functionStore.saveBinding(fan);
        activity.findViewById(R.id.stage_action_functions).performClick();
        ShadowLooper.idleMainLooper();
        click(activity, "风量");
        return fan;
    }

    @Test public void controlFormReadsTheStandInValueAndRefusesAMalformedId() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        FunctionCatalog.Binding fan = openFanForm(activity);
        click(activity, "读取当前状态（不执行）");
        await("the read", () -> texts(activity).contains("原始值："));
        assertTrue(texts(activity), texts(activity).contains("原始值：3"));
        EditText writeId = (EditText) find(activity, "356517120");
        writeId.setText("36x");
        click(activity, "读取当前状态（不执行）");
        assertEquals("请填写有效的十进制或 0x 开头的属性／区域 ID", String.valueOf(writeId.getError()));
        // 保存 checks a changed property with EVCC first, then keeps it with the property's name.
        writeId.setText("354419984");
        click(activity, "保存");
        await("saved", () -> activity.functionStore.findBinding(fan.id).propertyId == 354419984);
        assertEquals("HVAC_POWER_ON", activity.functionStore.findBinding(fan.id).title);
    }

    @Test public void diagnosticsCardListsTheEvccDirectory() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.stage_action_settings).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        Views.click(activity.findViewById(R.id.settings_diagnostics));
        click(activity, "EVCC 属性目录");
        click(activity, "开始诊断");
        await("directory", () -> texts(activity).contains("356517120 · HVAC_FAN_SPEED · 区域 5 · RW"));
        assertTrue(texts(activity).contains("286261504 · INFO_VIN · 区域 0 · R\n"));
    }

    @Test public void relayPageShowsTheLogUploadResult() throws Exception {
        cloud = new CloudStandIn();
        cloud.point(RuntimeEnvironment.getApplication());
        MainActivity activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.stage_action_settings).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_devices).performClick();
        click(activity, "继电器板");
        click(activity, "开始连接排查");
        await("upload enabled", () -> find(activity, "结束并上传连接日志") != null);
        click(activity, "结束并上传连接日志");
        // The cloud stand-in refuses the write (no licence to prove it); the page shows that.
        await("upload result", () -> texts(activity).contains("日志上传失败: HTTP 401"));
        assertTrue(cloud.requests("/api/client-write/challenge").size() >= 1);
    }

    /** 设置 → 帮助 → 授权: the activation page, with 领克08 picked from the cloud's vehicle directory. */
    static Activity openActivationPage(MainActivity activity) {
        activity.findViewById(R.id.stage_action_settings).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_help).performClick();
        Shadows.shadowOf(activity).clearNextStartedActivities();
        click(activity, "授权");
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ActivationActivity.class, started).setup().get();
        await("the car list", () -> find(page.getWindow().getDecorView(), "领克08") != null);
        click(page.getWindow().getDecorView(), "领克08");
        return page;
    }

    @Test public void activationPageShowsTheEvccState() throws Exception {
        cloud = new CloudStandIn();
        cloud.point(RuntimeEnvironment.getApplication());
        cloud.putVehicleDirectory(new JSONObject().put("schema", 1).put("revision", 1)
                .put("vehicles", new JSONArray().put(new JSONObject().put("id", "lynk-08").put("displayName", "领克08"))));
        MainActivity activity = (MainActivity) Start.launch();
        // EVCC withdraws the grant before the page opens.
        Start.evcc.refuseSessions(true);
        Start.evcc.closeSessions("PERMISSION_DENIED");
        Activity page = openActivationPage(activity);
        // Not "EVCC：null": the state the service holds, as EvccStatusStyle labels it.
        await("EVCC line", () -> texts(page).contains("EVCC："));
        assertTrue(texts(page), texts(page).contains("EVCC：未授权\n"));
    }
}
