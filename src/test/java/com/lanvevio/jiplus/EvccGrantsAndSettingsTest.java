package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.ServiceScreensTest.texts;
import static com.lanvevio.jiplus.Views.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import example.cloud.CloudStandIn;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start: the activation page reads the EVCC grants again on return from EVCC's
 * settings, 设置's EVA size row words the saved size, and an unknown short share code reads as one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class EvccGrantsAndSettingsTest {

    /** The page shows this text, after half a second in which its 2.5 s refresh may run. */
    private static boolean reads(Activity page, String text) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return texts(page).contains(text);
    }

    @Test public void grantsTickedInEvccWhileThePageIsAwayReadAsConnectedOnReturn() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.point(RuntimeEnvironment.getApplication());
            cloud.putVehicleDirectory(new JSONObject().put("schema", 1).put("revision", 1)
                    .put("vehicles", new JSONArray().put(new JSONObject().put("id", "lynk-08").put("displayName", "领克08"))));
            MainActivity activity = (MainActivity) Start.launch();
            // EVCC opens the session with 11 of the 14 grants.
            Start.evcc.grant(EvccPermissions.REQUIRED_PERMISSIONS.subList(0, 11).toArray(new String[0]));
            Start.evcc.closeSessions("CLOSED");
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            Activity page = ServiceScreensTest.openActivationPage(activity);
            await("incomplete", () -> reads(page, "EVCC：授权未完整\n"));
            // 前往 EVCC 授权: the page goes away while all 14 are ticked in EVCC, its session staying open.
            Views.click(page, "前往 EVCC 授权");
            Instrumentation host = new Instrumentation();
            host.callActivityOnPause(page);
            Start.evcc.grant(EvccPermissions.REQUIRED_PERMISSIONS.toArray(new String[0]));
            host.callActivityOnResume(page);
            await("connected on return: " + texts(page), () -> reads(page, "EVCC：已连接\n"));
            assertEquals(1, Start.evcc.openSessionCount());
        }
    }

    /** 设置 -> 显示 -> 首页 EVA 大小: the slider set to this size (60 to 150 over 0 to 90), or reset, then 保存. */
    private static void saveEvaSize(MainActivity activity, Integer size) throws Exception {
        Views.click(activity.findViewById(R.id.settings_eva_size));
        if (size == null) Views.click(activity, "恢复默认 · 100%");
        else Views.find(Views.windows(activity).get(0), SeekBar.class).setProgress(size - 60);
        Views.click(activity, "保存");
    }

    @Test public void evaSizeRowWordsTheSavedSize() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.stage_action_settings).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_display).performClick();
        TextView row = activity.findViewById(R.id.settings_eva_size);
        // The card shows the part after " · " on its own line.
        assertEquals("首页 EVA 大小\n100%", row.getText().toString());
        saveEvaSize(activity, 130);
        assertEquals("首页 EVA 大小\n130%", row.getText().toString());
        saveEvaSize(activity, null);
        assertEquals("首页 EVA 大小\n100%", row.getText().toString());
    }

    @Test public void unknownShortCodeReadsAsNotFound() throws Exception {
        Activity activity = Start.launch();
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.point(activity);
            ((MainActivity) activity).showPage("plaza");
            Views.clickShown(activity, "导入分享");
            Views.find(Views.await(activity, "读取并预览").getRootView(), EditText.class).setText("AB2CD3EF4G");
            Views.clickShown(activity, "读取并预览");
            Views.await(activity, "分享码不存在或已经过期，请向发送方索取新码。");
        }
    }
}
