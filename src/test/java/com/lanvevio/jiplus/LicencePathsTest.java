/*
 * Each test launches the program through Start, drives its pages or calls members by reflection,
 * and then checks Start.evcc, a CloudStandIn or a MijiaCloudStandIn for what was written. The
 * licence gate is shown by a property or cloud value that stays unchanged after an action. For the
 * Mijia write, the same action called directly with readiness true does change the value. The
 * other tests follow the EVCC status pill as grants change, and the vehicle form's rule that read
 * states must match the write 档位 names.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.ServiceScreensTest.pill;
import static com.lanvevio.jiplus.ServiceScreensTest.texts;
import static com.lanvevio.jiplus.Views.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrivex.evcc.evccapi.EvccValue;

import example.cloud.CloudStandIn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The licence check on the paths that act on the car (the pasted EVCC rule's check, the fog strobe,
 * the recovery grant over EVCC, the Mijia action), the EVCC state with incomplete grants and the
 * vehicle form's write mapping, from the program's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class LicencePathsTest {
    /**
     * The property id registered with Start.evcc and named in the pasted rule's SET_PROPERTY
     * action. The rule's trigger uses a different id.
     */
    private static final int FOG_LIGHTS = 289410578;

    /**
     * Puts a one-rule JSON on the clipboard: a PROPERTY_EQUALS trigger on "1" and one action
     * writing value to FOG_LIGHTS. The three shown buttons are then clicked in order to paste and
     * preview it.
     */
    private static void pasteEvccRule(Activity activity, String value) throws Exception {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("rule",
                "{\"name\":\"双闪开雾灯\",\"triggers\":[{\"type\":\"PROPERTY_EQUALS\",\"propertyId\":289410579,\"targetValue\":\"1\"}],"
                        + "\"conditions\":[],\"actions\":[{\"type\":\"SET_PROPERTY\",\"propertyId\":289410578,\"value\":\"" + value + "\"}]}"));
        Views.clickShown(activity, "粘贴 EVCC JSON");
        Views.clickShown(activity, "粘贴剪贴板内容");
        Views.clickShown(activity, "自动识别并预览");
    }

    @Test public void pastedEvccRuleIsCheckedWithoutWritingAndAnOutOfRangeValueIsRefused() throws Exception {
        Activity activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // The fog light takes off or on.
        Start.evcc.putProperty(FOG_LIGHTS, 0, "FOG_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0), "0=关", "1=开");
        ((MainActivity) activity).showPage("automation");
        // The property is registered with value 0 and labels for 0 and 1 only, so "1" is in range.
        pasteEvccRule(activity, "1");
        Views.await(activity, "添加 1 条到我的自动执行");
        // The check validated the value with EVCC and wrote nothing.
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
        // The page's texts are the failure message, so a failure shows what the page displayed.
        assertFalse(texts(activity), texts(activity).contains("EVCC 暂未接受原规则的写入数值"));
        Views.clickShown(activity, "添加 1 条到我的自动执行");
        // A fresh AutomationStore reads the persisted rules, so the count proves the rule was
        // saved.
        assertEquals(1, new AutomationStore(activity).loadRules().size());
        // A value outside the property's range is refused by the check.
        pasteEvccRule(activity, "5");
        // "5" has no label in the property's range, so the check refuses it; the awaited text is
        // the refusal, and the value stays 0.
        await("the refusal", () -> texts(activity).contains("EVCC 暂未接受原规则的写入数值，请检查权限和车型后重试"));
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
    }

    @Test public void fogStrobeStartedBehindTheGateStopsWithoutTheLicence() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        CarFeatureController car = activity.knobService.commandExecutor;
        EvccClient evcc = car.getEvccClient();
        await("EVCC session", evcc::isReady);
        // Behind the licence check, as CarFeatureController starts a FOG_STROBE function.
        FunctionCatalog.Binding fog = new FunctionCatalog.Binding("", "雾灯爆闪", "FOG_STROBE", FOG_LIGHTS, 0, "AUTO");
        // readinessFor is private and reached by reflection; its result is the Availability that
        // strobeFog is given.
        Method readiness = CarFeatureController.class.getDeclaredMethod("readinessFor", String.class);
        readiness.setAccessible(true);
        evcc.strobeFog(fog, (EvccClient.Availability) readiness.invoke(car, ""));
        // Six rounds run the EVCC worker looper's queue and advance the main clock by 200 ms each.
        // After every round the fog value must still read 0.
        ShadowLooper worker = Shadows.shadowOf(evcc.workHandler.getLooper());
        for (int step = 0; step < 6; step++) {
            worker.idle();
            assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    @Test public void recoveryGrantIsNotSentToTheEvccShellWithoutTheLicence() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        await("EVCC session", activity.knobService.commandExecutor.getEvccClient()::isReady);
        // The knob service's recovery check asks again.
        List<String> results = new ArrayList<>();
        // requestSnapshot runs the recovery check. After one second, no shell command sent to EVCC
        // may contain "pm grant".
        activity.knobService.requestSnapshot(results::add);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (String command : Start.evcc.shellCommands()) assertFalse(command, command.contains("pm grant"));
    }

    @Test public void evccWithIncompleteGrantsReadsAsIncompleteOnThePillAndTheActivationPage() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            // Points the application at the cloud and serves a directory with one vehicle before
            // launch, so startup finds it.
            cloud.point(RuntimeEnvironment.getApplication());
            cloud.putVehicleDirectory(new JSONObject().put("schema", 1).put("revision", 1)
                    .put("vehicles", new JSONArray().put(new JSONObject().put("id", "lynk-08").put("displayName", "领克08"))));
            MainActivity activity = (MainActivity) Start.launch();
            await("connected", () -> pill(activity).startsWith("EVCC 已连接 · "));
            // EVCC reopens the session with 11 of the 14 grants.
            List<String> eleven = new ArrayList<>(EvccPermissions.REQUIRED_PERMISSIONS.subList(0, 11));
            Start.evcc.grant(eleven.toArray(new String[0]));
            Start.evcc.closeSessions("CLOSED");
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            await("incomplete on the pill: " + pill(activity), () -> pill(activity).startsWith("EVCC 授权未完整 · "));
            Activity page = ServiceScreensTest.openActivationPage(activity);
            await("EVCC line", () -> texts(page).contains("EVCC：授权未完整\n"));
            // All 14 granted: connected.
            Start.evcc.grant(EvccPermissions.REQUIRED_PERMISSIONS.toArray(new String[0]));
            Start.evcc.closeSessions("CLOSED");
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            await("connected again", () -> pill(activity).startsWith("EVCC 已连接 · "));
        }
    }

    @Test public void mijiaWriteFromTheDeviceDialogStopsAtTheLicenceGateAndWritesBehindIt() throws Exception {
        MijiaCloudStandIn cloud = new MijiaCloudStandIn();
        try {
            // The lamp is added to the cloud and any earlier login is dropped, so the launch
            // offers the QR login.
            DeviceManagementTest.addLamp(cloud);
            DeviceSession.getInstance(RuntimeEnvironment.getApplication()).logout();
            MainActivity activity = (MainActivity) Start.launch();
            Views.click(activity, "扫码登录米家");
            await("the QR code", () -> Views.find(activity, "等待手机米家确认…") != null);
            cloud.scan();
            await("the device picker", () -> Views.find(activity, "选择米家设备") != null);
            Views.click(activity, "取消");
            activity.showPage("home");
            ShadowLooper.idleMainLooper();
            Views.click(Views.find(activity.getWindow().getDecorView(), "台灯"));
            await("the property read", () -> Views.find(activity, "状态已刷新 · 调节后点应用") != null);
            Views.click(activity, "开启");
            Views.click(activity, "应用");
            // The service's runWhen checks the licence before the Mijia write: nothing is written.
            await("the gate's refusal", () -> texts(activity).contains("执行结果：操作已取消或运行条件已改变"));
            // After the gate's refusal, the lamp's property "101/2/1" is still false.
            assertEquals(false, cloud.properties.get("101/2/1"));
            // Behind the gate, the same action saved from the dialog writes the lamp.
            Views.click(activity, "加入功能中心");
            Views.click(activity, "开启");
            FunctionCatalog.Binding saved = activity.functionStore.allBindings().get(0);
            String[] done = new String[2];
            // The readiness supplier always returns true. The callback fills done, so the wait
            // ends once a result arrives, and the error must be null.
            DeviceSession.getInstance(activity).controlAsync(saved.action, () -> true, (result, error) -> {
                done[0] = String.valueOf(result);
                done[1] = error;
            });
            await("the write", () -> done[0] != null);
            assertEquals(null, done[1]);
            assertEquals(true, cloud.properties.get("101/2/1"));
        } finally {
            // The session is the process's singleton: tests before and after start logged out.
            DeviceSession.getInstance(RuntimeEnvironment.getApplication()).logout();
            // Stops the cloud after logout in the finally block, so a failed assertion does not
            // leave either running.
            cloud.stop();
        }
    }

    /** The field shown right after this label in the same column. */
    private static View fieldAfter(Activity activity, String label) {
        // The label's parent is cast to ViewGroup and the next child is taken as the field. A
        // label that is not shown makes getParent throw.
        View shown = Views.find(activity, label);
        android.view.ViewGroup parent = (android.view.ViewGroup) shown.getParent();
        return parent.getChildAt(parent.indexOfChild(shown) + 1);
    }

    /** The visible text fields with this hint, in order. */
    private static List<EditText> fieldsWithHint(View view, String hint, List<EditText> out) {
        // A hidden view's whole subtree is skipped. The traversal visits a parent before its
        // children, in child order, so the fields come in layout order.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) out.add((EditText) view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            fieldsWithHint(((android.view.ViewGroup) view).getChildAt(i), hint, out);
        }
        return out;
    }

    @Test public void vehicleFormSavesTheWriteMappingAndRefusesAReadMappingThatDoesNotMatchIt() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        FunctionCatalog.Binding fan = ServiceScreensTest.openFanForm(activity);
        // Two 档位 in the write mapping.
        Views.click(activity, "＋ 添加档位");
        // Two clicks add two rows, and the i-th name field pairs with the i-th value field.
        Views.click(activity, "＋ 添加档位");
        View form = Views.find(activity, "档位映射").getRootView();
        List<EditText> names = fieldsWithHint(form, "档位名称", new ArrayList<>());
        List<EditText> values = fieldsWithHint(form, "写入值", new ArrayList<>());
        values.get(0).setText("1");
        names.get(0).setText("低");
        values.get(1).setText("3");
        names.get(1).setText("高");
        // The state is read from the same property, with states named otherwise than the 档位.
        ((Spinner) fieldAfter(activity, "实时状态读取")).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) fieldAfter(activity, "读取属性 ID")).setText("356517120");
        ((EditText) fieldAfter(activity, "读取区域 ID")).setText("5");
        EditText readMapping = (EditText) fieldAfter(activity, "读取值对应的状态（可选）");
        // The read states 低档 and 高档 match no write 档位 name, so the save is refused with an error
        // on this field, and the stored mapping stays empty.
        readMapping.setText("1=低档;3=高档");
        Views.click(activity, "保存");
        assertEquals("读取状态「低档」没有对应写入档位", String.valueOf(readMapping.getError()));
        assertEquals("", String.valueOf(activity.functionStore.findBinding(fan.id).mapping));
        // Named as the 档位: saved with both mappings.
        readMapping.setText("1=低;3=高");
        Views.click(activity, "保存");
        // Save may finish later, so the test waits until the stored write mapping changes, then
        // checks that the read mapping was saved too.
        await("saved", () -> "1=低;3=高".equals(activity.functionStore.findBinding(fan.id).mapping));
        assertEquals("1=低;3=高", activity.functionStore.findBinding(fan.id).readMapping);
    }
}
