/*
 * Tests external app commands sent as package-targeted broadcasts, and how the plaza page offers
 * the A8 options by car model and installed app version. install registers packages with
 * Robolectric's package manager so the code under test finds them. lastBroadcast reads the
 * broadcasts Robolectric has recorded. The class runs in a 1280×720 dp landscape configuration
 * with a shadow for the car API.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.clickable;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Other apps: the dashcam broadcasts (SurCamX through FunctionCenter, evcam through EvcamMarker)
 * as the feature controller's instances send them behind the licence gate, and the AIKTV A8 page
 * from the plaza, offered only on the models and the app version the code allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class DashcamAndKtvTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a minimal PackageInfo with an enabled ApplicationInfo. Installing the same package
     * name again replaces the earlier entry, which the version steps in the tests rely on.
     */
    static PackageInfo install(Application app, String pkg, String version, int code) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.versionCode = code;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** AIKTV installed at this version, with its launcher activity. */
    static PackageInfo installAiktv(Application app, String version, int code) {
        PackageInfo ktv = install(app, AiktvA8Helper.packageName, version, code);
        ComponentName main = new ComponentName(AiktvA8Helper.packageName, AiktvA8Helper.mainActivityClass);
        ActivityInfo launcher = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        launcher.exported = true;
        launcher.applicationInfo = ktv.applicationInfo;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return ktv;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns null when nothing was sent, so a refused command can be checked to have
        // broadcast nothing.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test public void dashcamCommandsGoOutAsTheirBroadcasts() {
        FunctionCenter surcam = new FunctionCenter(app);
        // With no package the result is MISSING. Version 1.3.9 gives OLD_VERSION and no broadcast,
        // and version 1.4.0 is accepted.
        assertEquals(FunctionCenter.Result2.MISSING, surcam.sendCommand("SURCAM_RAIN_ON"));
        install(app, FunctionCenter.TARGET_PACKAGE, "1.3.9", 1);
        assertEquals(FunctionCenter.Result2.OLD_VERSION, surcam.sendCommand("SURCAM_RAIN_ON"));
        assertNull(lastBroadcast());
        install(app, FunctionCenter.TARGET_PACKAGE, "1.4.0", 2);
        assertEquals(FunctionCenter.Result2.SENT, surcam.sendCommand("SURCAM_RAIN_ON"));
        Intent rain = lastBroadcast();
        assertEquals("com.sunslin.surcamx.action.EXTERNAL_SET_RAINY_NIGHT", rain.getAction());
        assertEquals(FunctionCenter.TARGET_PACKAGE, rain.getPackage());
        // The rain command carries enabled=true, while the mark command below carries no enabled
        // extra.
        assertTrue(rain.getBooleanExtra("enabled", false));
        assertEquals(FunctionCenter.Result2.SENT, surcam.sendCommand("SURCAM_MARK"));
        assertEquals("com.sunslin.surcamx.action.EXTERNAL_MARK_RECORDING", lastBroadcast().getAction());
        assertFalse(lastBroadcast().hasExtra("enabled"));

        EvcamMarker marker = new EvcamMarker(app);
        assertEquals(EvcamMarker.MarkResult.MISSING, marker.sendMark());
        install(app, EvcamMarker.EVCAM_PACKAGE, "1.0", 1);
        assertEquals(EvcamMarker.MarkResult.SENT, marker.sendMark());
        assertEquals(EvcamMarker.MARK_ACTION, lastBroadcast().getAction());
        assertEquals(EvcamMarker.EVCAM_PACKAGE, lastBroadcast().getPackage());
        // A second mark sent right away is THROTTLED. Two seconds of looper time later a mark is
        // SENT again.
        assertEquals(EvcamMarker.MarkResult.THROTTLED, marker.sendMark());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(EvcamMarker.MarkResult.SENT, marker.sendMark());
        // Broadcasts to other packages number four: two from FunctionCenter and two accepted
        // marks. The throttled and refused calls sent none.
        assertEquals(4, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getPackage() != null && !i.getPackage().equals(app.getPackageName())).count());
    }

    /** From the plaza's app cards: no AIKTV row on other models; on a Lynk 08 the A8 rows need the exact AIKTV version. */
    @Test public void aiktvA8IsOfferedOnlyOnItsModelsAndVersion() throws Exception {
        Activity activity = Start.launch();
        // With this model applied, the app-card dialog lists no AIKTV row at all.
        CarModels.applyCurrent(CarModels.LYNK_Z20, true);
        ((MainActivity) activity).showPage("plaza");
        ShadowLooper.idleMainLooper();
        click(activity, "应用卡片  ·  打开 App / 回桌面 / 打开或退回");
        assertNull(find(activity, "AIKTV 无麦K歌"));
        ShadowDialog.getLatestDialog().dismiss();

        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // On the allowed model with version 1.0.0 installed, the warning is shown. Only the option
        // that opens the app without touching A8 is enabled.
        PackageInfo ktv = installAiktv(app, "1.0.0", 100);
        click(activity, "应用卡片  ·  打开 App / 回桌面 / 打开或退回");
        click(activity, "AIKTV 无麦K歌");
        assertNotNull(find(activity, "此版本暂不能控制 A8"));
        assertTrue(clickable(find(activity, "打开 AIKTV 并开启无麦K歌，不操作 A8")).isEnabled());
        assertFalse(clickable(find(activity, "按一次：启动 AIKTV、开启无麦K歌，再应用起始值")).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // The same PackageInfo is reinstalled with the exact version AiktvA8Helper expects, which
        // removes the warning and enables the A8 option.
        ktv.versionName = AiktvA8Helper.versionName;
        shadowOf(app.getPackageManager()).installPackage(ktv);
        click(activity, "AIKTV 无麦K歌");
        assertNull(find(activity, "此版本暂不能控制 A8"));
        assertTrue(clickable(find(activity, "按一次：启动 AIKTV、开启无麦K歌，再应用起始值")).isEnabled());
    }
}
