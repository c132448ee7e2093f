package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fog strobe: its interval is set on the function's form (FlashCard) and the strobe
 * (FogIntervalCodec, hosted by the EVCC client) flashes the car's fog light at it until a second tap.
 */
@RunWith(RobolectricTestRunner.class)
public class FogStrobeTest {
    private static final int FOG_LIGHTS = 289410578;

    @Test public void intervalIsSetOnTheFormAndTheStrobeRunsUntilTheSecondTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = (MainActivity) Start.launch();
        // A fog strobe function of this car in the library, as the plaza adds it.
        FunctionCatalog catalog = new FunctionCatalog(app);
        FunctionCatalog.Binding fog = new FunctionCatalog.Binding(catalog.newFunctionId(), "雾灯爆闪", "FOG_STROBE", FOG_LIGHTS, 0, "AUTO");
        fog.vehicleProfileId = CarModels.getCurrent().id;
        catalog.add(fog);
        click(activity, "功能中心");
        click(activity, activity.getItemName(fog));
        // The function's form shows the strobe card at the stored 300 ms; 慢一点 adds 50 ms a tap.
        assertNotNull(find(activity, "爆闪设置"));
        assertNotNull(find(activity, "300 毫秒"));
        for (int i = 0; i < 4; i++) click(activity, "慢一点");
        assertNotNull(find(activity, "亮 0.5 秒，灭 0.5 秒"));
        click(activity, "保存");
        FunctionCatalog.Binding saved = new FunctionCatalog(app).findBinding(fog.id);
        assertEquals(500, saved.fogStrobeIntervalMs);

        // Behind the licence gate, as CarFeatureController runs a FOG_STROBE function.
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        ShadowLooper worker = Shadows.shadowOf(evcc.workHandler.getLooper());
        evcc.strobeFog(saved, () -> true);
        List<Long> flips = new ArrayList<>();
        List<Long> values = new ArrayList<>();
        long last = 0L;
        for (int step = 0; step < 40; step++) {
            worker.idle();
            long value = Start.evcc.valueOf(FOG_LIGHTS, 0).longValue;
            if (value != last) {
                flips.add(SystemClock.uptimeMillis());
                values.add(value);
                last = value;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // 2 s at 500 ms: on, off, on, off, each flip one interval after the last.
        assertEquals(List.of(1L, 0L, 1L, 0L), values);
        for (int i = 1; i < flips.size(); i++) {
            long gap = flips.get(i) - flips.get(i - 1);
            assertTrue("gap " + gap, gap >= 500 && gap < 600);
        }

        // The second tap stops it on the value found before the first flip, and nothing flips after.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        worker.idle();
        assertEquals(1L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
        evcc.strobeFog(saved, () -> true);
        worker.idle();
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        worker.idle();
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
    }

    @Test public void strobeStopsWhenItsBindingEndsAndRefusesAValueOtherThanOnOrOff() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        EvccClient evcc = activity.knobService.commandExecutor.getEvccClient();
        await("EVCC session", evcc::isReady);
        ShadowLooper worker = Shadows.shadowOf(evcc.workHandler.getLooper());
        FunctionCatalog.Binding fog = new FunctionCatalog.Binding("", "雾灯爆闪", "FOG_STROBE", FOG_LIGHTS, 0, "AUTO");
        boolean[] bound = {true};
        evcc.strobeFog(fog, () -> bound[0]);
        worker.idle();
        assertEquals(1L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
        // The binding is gone before the next flip: the strobe stops on the value it found.
        bound[0] = false;
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        worker.idle();
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        worker.idle();
        assertEquals(0L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);

        // A fog light reading 2 is neither on nor off: nothing is written.
        Start.evcc.putProperty(FOG_LIGHTS, 0, "FOG_LIGHTS_SWITCH", "INT32", "RW", com.valrivex.evcc.evccapi.EvccValue.ofLong(2));
        evcc.strobeFog(fog, () -> true);
        worker.idle();
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        worker.idle();
        assertEquals(2L, (long) Start.evcc.valueOf(FOG_LIGHTS, 0).longValue);
    }
}
