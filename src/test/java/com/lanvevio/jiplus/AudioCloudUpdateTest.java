/*
 * End-to-end Robolectric tests on a landscape 1280x720 screen with a car shadow, each driving the
 * app mostly by clicking visible text. Tests that need the cloud get a CloudStandIn from
 * CloudMaintenanceTest.pointedCloud and keep it in the cloud field so the @After method closes it.
 * Between steps they wait with Views.await or the local awaitText, which advances both real time
 * and looper time. The tests cover a service-driven update install, an outside preview through the
 * service, renaming and deleting stored sounds, refused combined backups, a refused community
 * submission and picking between two system versions of one car.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.lanvevio.jilisten.playback.PlaybackServiceStandIn;

import example.cloud.CloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * From the start: the service's update offer reaches the open screen and installs through the
 * service; the outside-route preview plays through the service; 我的音效 and 驾驶模式 in the sound
 * centre; 联合备份 refused without an official JiListen; a community file submission; a second
 * system version picked in 选择车型.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class AudioCloudUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    /**
     * JUnit builds a new instance for each test, so cloud is null here for every test that never
     * assigned it.
     */
    @After public void stop() {
        if (cloud != null) cloud.close();
    }

    /**
     * The rename and contributor-name boxes are found as the first EditText in the first window
     * that Views.windows lists for the activity.
     */
    private static EditText field(MainActivity activity) {
        return find(Views.windows(activity).get(0), EditText.class);
    }

    @Test public void theServicesUpdateOfferReachesTheScreenAndInstallsThroughTheService() throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        // The installed build is one behind the published package, so the service's own check offers it.
        int published = AppInfo.getVersionCode(app);
        // Robolectric's mutable package info lowers the installed versionCode by one. For example,
        // published 42 leaves 41 installed, so the published build counts as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = published - 1;
        // The package body is read from target/resources.ap_, so the build must have produced that
        // file before this test runs.
        cloud.publish("stable", published, "3.0.0", "新功能", "jiplus-3.0.0.apk",
                Files.readAllBytes(new File("target/resources.ap_").toPath()), null);
        MainActivity activity = (MainActivity) Start.launch();
        // The service checks on its own 12 s after it starts; nobody taps 检查更新.
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
        await("the offer", () -> find(activity, "发现新版本") != null);
        click(activity, "下载");
        await("the install choice", () -> find(activity, "系统安装器") != null);
        // Clearing the recorded activity starts first means the intent peeked next can only come
        // from the installer choice, not from the app's own launch.
        shadowOf(app).clearNextStartedActivities();
        click(activity, "系统安装器");
        await("the installer", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
    }

    @Test public void theOutsideRoutePreviewPlaysThroughTheService() throws Exception {
        // Every MediaPlayer source reports a 500 ms duration, so the preview ends quickly and its
        // completion can show the confirmation prompt.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity activity = (MainActivity) Start.launch();
        // A head unit whose outside channel is usage 15 (the Hey 车机配置 route).
        org.robolectric.shadows.ShadowBuild.setModel("G733");
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        File wav = new File(Environment.getExternalStorageDirectory(), "horn.wav");
        Files.write(wav.toPath(), SoundLibraryTest.wav());
        activity.showAudioCenter();
        ShadowLooper.idleMainLooper();
        click(activity, "车外播放音频");
        click(await(activity, "音频 · horn.wav"));
        // The route button's text is built from the first route that buildRoutesWithSay returns,
        // so the test follows whatever label describeOutput gives.
        String route = AudioRouteManager.describeOutput(AudioRouteManager.buildRoutesWithSay(app).get(0));
        click(await(activity, route));
        // The service's preview (requestEvccUpdate -> playClip -> previewOutside) ends, and its done asks where it was heard.
        await(activity, "确认车外出声");
        click(activity, "只在车外听到");
        // The volume prompt confirms that answering where the sound was heard moved the flow on to
        // the next step.
        assertNotNull(await(activity, "播放音量（10%～100%）"));
    }

    @Test public void mySoundsAreRenamedAndRemovedAndDriveModeSwitches() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // Two sounds as the sound browser's import leaves them: the file and its record.
        File dir = new File(app.getFilesDir(), "sound-center");
        dir.mkdirs();
        JSONArray items = new JSONArray();
        for (String name : new String[]{"开门", "关门"}) {
            byte[] data = (name + "-audio").getBytes(StandardCharsets.UTF_8);
            String id = DriveSoundChecker.sha256Hex(data);
            Files.write(new File(dir, id + ".audio").toPath(), data);
            items.put(new JSONObject().put("id", id).put("name", name).put("page", "").put("bytes", data.length).put("duration", 800));
        }
        // commit writes synchronously, so the record list is stored before the activity's sound
        // screens read it under ITEMS_KEY.
        app.getSharedPreferences("audio_functions", 0).edit().putString(DriveSoundChecker.ITEMS_KEY, items.toString()).commit();
        // A separate DriveSoundChecker on the same preferences lets the test check the stored
        // state after each UI action.
        DriveSoundChecker sounds = new DriveSoundChecker(app);

        activity.showAudioCenter();
        ShadowLooper.idleMainLooper();
        click(activity, "我的音效");
        click(activity, "开门");
        click(activity, "重命名");
        field(activity).setText("迎宾");
        click(activity, "确定");
        assertNotNull(find(activity, "迎宾"));
        click(activity, "关门");
        click(activity, "删除");
        // Deleting 关门 must leave exactly one record, and that record must carry the new name given
        // to 开门.
        assertEquals(1, sounds.loadItems().size());
        assertEquals("迎宾", sounds.loadItems().get(0).name);
        assertNull(find(Views.windows(activity).get(0), "关门"));

        // The centre is shown again so that 驾驶模式 can be reached from its list. The two toggles are
        // then checked through the stored flag.
        activity.showAudioCenter();
        ShadowLooper.idleMainLooper();
        click(activity, "驾驶模式");
        click(activity, "关闭驾驶模式音效");
        assertFalse(sounds.isDriveEnabled());
        click(activity, "开启驾驶模式音效");
        assertTrue(sounds.isDriveEnabled());
    }

    @Test public void theCombinedBackupIsRefusedWithoutAnOfficialJiListen() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showBackupMenu();
        ShadowLooper.idleMainLooper();
        click(activity, "联合备份");
        // LibraryBackup's request words every refusal of the JiListen link this way.
        assertNotNull(awaitText(activity, "吉听备份操作未完成，请检查连接后重试"));

        // The JiListen stand-in is not signed by JiListen's signer, so the link refuses it before any command.
        PlaybackServiceStandIn standIn = JiListenLinkTest.installUnofficialJiListen(app);
        activity.showBackupMenu();
        ShadowLooper.idleMainLooper();
        click(activity, "知道了");
        click(activity, "联合备份");
        assertNotNull(awaitText(activity, "吉听备份操作未完成，请检查连接后重试"));
        assertTrue(standIn.commands.isEmpty());
    }

    /** Waits up to 20 s (real and looper time) for a view whose text contains part (a message body). */
    private static View awaitText(MainActivity activity, String part) throws InterruptedException {
        // This makes up to 100 rounds of 200 ms sleep and 200 ms looper time, about 20 s in total.
        // Each round checks before it waits, so a view that is already shown returns at once.
        for (int i = 0; i < 100; i++) {
            View found = CloudAndHostTest.findContaining(activity, part);
            if (found != null) return found;
            Thread.sleep(200);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        // Failing with the searched text names which message never appeared.
        throw new AssertionError("no view containing " + part);
    }

    @Test public void aCsvFileIsSubmittedToTheCloudAndATextFileIsNotOffered() throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        File root = Environment.getExternalStorageDirectory();
        // The CSV holds a header row and one row whose id matches the propertyId used by the
        // catalogs below.
        Files.write(new File(root, "seat.csv").toPath(), "id,name\n356517131,座椅加热\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "notes.txt").toPath(), "note".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        activity.showPage("plaza");
        ShadowLooper.idleMainLooper();
        click(activity, "分享我的功能");
        click(activity, "资料文件投稿");
        field(activity).setText("小王");
        click(activity, "选择文件");
        // The chooser leaves out the .txt file while it lists the .csv file, so only the CSV can
        // be picked.
        assertNull(find(activity, "notes.txt"));
        click(activity, "seat.csv");
        click(activity, "VHAL");
        assertNotNull(await(activity, "seat.csv · VHAL"));
        click(activity, "投稿");
        // The cloud takes the submission only with a licence-backed proof: refused from the start.
        assertNotNull(awaitText(activity, "投稿服务暂不可用，请更新 App 后重试"));
        // The first write-challenge request names the submission path in its JSON body. This shows
        // the app asked for a challenge for this submission before it was refused.
        assertEquals("/api/community-submissions/submit",
                new JSONObject(cloud.requests("/api/client-write/challenge").get(0).body).getString("path"));
    }

    /**
     * Builds a lynk-08 catalog at revision 50 with one read-write Int32 VHAL item and one matching
     * catalog entry under 座椅. The given version fills systemVersion.
     */
    private static JSONObject catalog(String version, String key, String name) throws Exception {
        JSONObject item = new JSONObject().put("key", key).put("name", name)
                .put("source", "VHAL").put("dataType", "Int32").put("access", "RW")
                .put("propertyId", 356517131).put("areaId", 1).put("catalogRevision", 1)
                .put("controlMode", "direct").put("writeValue", "1");
        return new JSONObject().put("schema", 1).put("cloudOnlySchema", 1).put("vehicleId", "lynk-08")
                .put("revision", 50).put("items", new JSONArray().put(item)).put("systemVersion", version)
                .put("catalogAuthoritySchema", 1).put("catalogComplete", true)
                .put("catalogEntries", new JSONArray().put(new JSONObject().put("key", key)
                        .put("name", name).put("category", "座椅").put("order", 1)));
    }

    @Test public void aSecondSystemVersionIsPickedInTheCarPicker() throws Exception {
        cloud = CloudMaintenanceTest.pointedCloud(app);
        // The catalog for the empty version has no items or entries. It asks for a version choice
        // and lists two versions, each of which gets its own full catalog below.
        cloud.putCatalog("lynk-08", "", catalog("", "cloud:seat-heat", "座椅加热").put("items", new JSONArray())
                .put("catalogEntries", new JSONArray())
                .put("requiresVersionSelection", true).put("availableVersions", new JSONArray().put("车机 1.0").put("车机 2.0")));
        cloud.putCatalog("lynk-08", "车机 1.0", catalog("车机 1.0", "cloud:seat-heat", "座椅加热"));
        cloud.putCatalog("lynk-08", "车机 2.0", catalog("车机 2.0", "cloud:seat-vent", "座椅通风"));
        MainActivity activity = (MainActivity) Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        // The row names the remembered version once there is one.
        String[][] picks = {{"重新选择车机版本", "车机 1.0"}, {"重新选择车机版本 · 当前：车机 1.0", "车机 2.0"}};
        for (String[] pick : picks) {
            String version = pick[1];
            activity.showVehicleSync();
            ShadowLooper.idleMainLooper();
            click(activity, pick[0]);
            await("the version prompt", () -> find(activity, version) != null);
            click(activity, version);
            // The wait ends only when the cached lynk-08 catalog reports the version just picked,
            // so each pick must replace the cache.
            await("the catalog of " + version, () -> {
                JSONObject cached = CloudCatalog.loadCachedCatalog(app, "lynk-08");
                return cached != null && version.equals(cached.optString("systemVersion"));
            });
        }
        // After both picks the cache holds the 车机 2.0 catalog, whose only item is the seat-vent
        // key rather than seat-heat.
        assertEquals("cloud:seat-vent", CloudCatalog.loadCachedCatalog(app, "lynk-08").getJSONArray("items").getJSONObject(0).getString("key"));
    }
}

