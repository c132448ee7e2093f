/*
 * Exercises three UI flows from a normal launch: drag sorting of an automation scene's step order,
 * renaming an EVA function from its card menu, and adding a catalog function to a device's menu
 * from its page. Clicks go through Views by visible text. The drag test reaches below the UI: the
 * drag helper builds real DragEvent objects by reflection, carrying the row's private dragState,
 * and hands them straight to the row's drag handler. Every result is checked on the renumbered
 * views or in freshly read FunctionCatalog and DeviceRepository data.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: UI parts that were joined where their code shows their place — the step order's
 * drag sorting (StepReorderListener), the edit entry of an EVA function in the function menu, and
 * the recommended functions on a device's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class ReachedUiTest {
    /**
     * Read by the click helper; each test sets it right after launching.
     */
    private Activity activity;

    /** A step dragged below the next one in 动作 · 执行顺序: the add button is off during the drag, the cards are renumbered after it. */
    @Test
    public void draggingAStepInTheStepOrderRenumbersTheSteps() throws Exception {
        activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        ((MainActivity) activity).showPage("automation");
        ShadowLooper.idleMainLooper();
        // Builds a scene of two steps, 回桌面 then a 3-second 延时, and opens their order sheet; index
        // 0 takes the first match each time.
        click("＋ 新建场景", 0);
        click("流程画布", 0);
        click("●  添加下一步", 0);
        click("回桌面", 0);
        click("●  添加下一步", 0);
        click("延时", 0);
        click("3 秒", 0);
        click("按顺序执行动作", 0);
        View sheet = Views.windows(activity).get(0);
        // The order sheet lays out the steps in a BoundDeviceRow; its first two children are the
        // home step and the delay step, in that order.
        BoundDeviceRow order = Views.find(sheet, BoundDeviceRow.class);
        ViewGroup home = (ViewGroup) order.getChildAt(0), delay = (ViewGroup) order.getChildAt(1);
        TextView add = (TextView) Views.find(sheet, "＋ 添加下一步");

        // A long click starts dragging the home card, which must disable the add-step button until
        // the drag ends.
        assertTrue(home.performLongClick());
        assertFalse("adding a step waits while a card is dragged", add.isEnabled());
        // The centre of the delay card is the drop point, putting the home card after it.
        float x = delay.getLeft() + delay.getWidth() / 2f, y = delay.getTop() + delay.getHeight() / 2f;
        drag(order, DragEvent.ACTION_DRAG_LOCATION, x, y);
        // The location event is processed before the drop, then DRAG_ENDED re-enables the button
        // and the cards are renumbered.
        ShadowLooper.idleMainLooper();
        drag(order, DragEvent.ACTION_DROP, x, y);
        drag(order, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(add.isEnabled());
        assertEquals("＋ 添加下一步", add.getText().toString());
        // After the swap the delay card is numbered 1 and the home card 2; the delay card's hint
        // names step 1, and the home card's handle description names step 2.
        assertEquals("1", ((TextView) delay.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) home.getChildAt(0)).getText().toString());
        assertEquals("第 1 步 · 长按拖动排序，点一下也可调整",
                ((TextView) ((ViewGroup) delay.getChildAt(1)).getChildAt(1)).getText().toString());
        assertEquals("长按拖动第 2 步", home.getChildAt(2).getContentDescription().toString());
    }

    /** An EVA function's card menu offers 编辑: the name is changed and kept, the action stays. */
    @Test
    public void anEvaFunctionIsRenamedFromItsCardMenu() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        activity = main;
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog catalog = new FunctionCatalog(main);
        // Built with a fresh id, the eva:nod action and the current car's profile id so it is
        // listed under this car.
        FunctionCatalog.Binding nod = new FunctionCatalog.Binding(catalog.newFunctionId(), "EVA · 点点头", "eva:nod", 0, 0, "LOCAL");
        nod.vehicleProfileId = CarModels.getCurrent().id;
        catalog.add(nod);
        main.showPage("functions");
        ShadowLooper.idleMainLooper();
        Views.click(main, "EVA · 点点头");
        Views.click(main, "编辑");
        assertNotNull(Views.find(main, "编辑 EVA 功能"));
        EditText name = Views.find(Views.windows(main).get(0), EditText.class);
        assertEquals("EVA · 点点头", name.getText().toString());
        name.setText("打招呼");
        // The edit dialog also asks for the function's use; the key use is picked before saving.
        Views.click(main, "按键适用 · 可直接绑定单击、双击或长按");
        Views.click(main, "保存");
        // A fresh catalog shows what was saved: the new title with the action unchanged.
        FunctionCatalog.Binding saved = new FunctionCatalog(main).findBinding(nod.id);
        assertEquals("打招呼", saved.title);
        assertEquals("eva:nod", saved.action);
    }

    /** A device's page offers 添加推荐功能: a function of the car's catalog is added and put in the device's menu. */
    @Test
    public void recommendedFunctionsAreAddedFromADevicesPage() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        String car = CarModels.getCurrent().id;
        JSONObject item = new JSONObject().put("key", "cloud:seat-heat").put("name", "座椅加热")
                .put("source", "VHAL").put("dataType", "Int32").put("access", "RW")
                .put("propertyId", 356517131).put("areaId", 1).put("catalogRevision", 1)
                .put("controlMode", "direct").put("writeValue", "1");
        // The car's cloud catalog is saved before launch with one RW seat item under 座椅, so the
        // device page can recommend it.
        CloudCatalog.saveCatalog(app, car, new JSONObject().put("schema", 1).put("cloudOnlySchema", 1)
                .put("vehicleId", car).put("revision", 5).put("items", new JSONArray().put(item))
                .put("catalogAuthoritySchema", 1).put("catalogComplete", true)
                .put("catalogEntries", new JSONArray().put(new JSONObject().put("key", "cloud:seat-heat")
                        .put("name", "座椅加热").put("category", "座椅").put("order", 1))));
        String mac = "AA:BB:CC:DD:EE:21";
        // A knob profile saved before launch gives the device page to open.
        new DeviceRepository(app).saveDeviceProfile(mac, "书房旋钮", "knob", "", "");
        MainActivity main = (MainActivity) Start.launch();
        activity = main;
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        main.showPage("devices");
        ShadowLooper.idleMainLooper();
        Views.click(main, main.getDeviceLabel(mac));
        Views.click(main, "添加推荐功能");
        Views.click(main, "座椅加热");
        Views.click(main, "下一步：确认分类");
        Views.click(main, "按键适用 · 可直接绑定单击、双击或长按");
        Views.click(main, "确认添加");
        FunctionCatalog.Binding added = null;
        for (FunctionCatalog.Binding b : new FunctionCatalog(main).allBindings()) if ("座椅加热".equals(b.title)) added = b;
        assertNotNull("the function is in the library", added);
        DeviceRepository settings = new DeviceRepository(main);
        List<String> menu = new ArrayList<>();
        // getEnabledFunctions picks from the library the functions in this device's menu; the
        // added function's id must be among them.
        for (FunctionCatalog.Binding b : settings.getEnabledFunctions(mac, new FunctionCatalog(main).allBindings())) menu.add(b.id);
        assertTrue("and in the device's menu", menu.contains(added.id));
    }

    /** Sends a drag event, carrying the row's own drag state as the system does, to the step row. */
    private static void drag(BoundDeviceRow target, int action, float x, float y) throws Exception {
        // DragEvent's public constructors are not used; its hidden twelve-argument obtain is found
        // by reflection, so the test depends on that signature in the Android version Robolectric
        // runs.
        Method obtain = DragEvent.class.getDeclaredMethod("obtain", int.class, float.class, float.class, float.class, float.class,
                int.class, Object.class, android.content.ClipDescription.class, android.content.ClipData.class,
                android.view.SurfaceControl.class, Class.forName("com.android.internal.view.IDragAndDropPermissions"), boolean.class);
        // The row's private drag state is passed as the event's local state, which a drag started
        // in the same app carries.
        Field state = BoundDeviceRow.class.getDeclaredField("dragState");
        state.setAccessible(true);
        DragEvent event = (DragEvent) obtain.invoke(null, action, x, y, 0f, 0f, 0, state.get(target), null, null, null, null, true);
        // The event goes straight to the row's drag handler through View's hidden
        // callDragEventHandler, bypassing dispatch through the view tree.
        Method handler = View.class.getDeclaredMethod("callDragEventHandler", DragEvent.class);
        handler.setAccessible(true);
        handler.invoke(target, event);
    }

    /** The nth visible text view reading exactly this text, newest window first. */
    private void click(String text, int nth) {
        // Index nth picks among several views with the same text, as Views.click orders them.
        Views.click(activity, text, nth);
    }
}
