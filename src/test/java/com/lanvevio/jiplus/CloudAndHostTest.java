/*
 * Drives MainActivity end to end under Robolectric in a 1280x720 dp landscape configuration, with
 * CarStandIn shadowing the car service: the plaza community tab against a CloudStandIn catalog,
 * the lock-sound site page in a WebView dialog, the release history, deleting an audio function, a
 * manual backup and the park check for sound rules. The two findContaining helpers look through
 * the activity's windows for a visible TextView holding some text, recursing through view groups
 * and skipping hidden subtrees, so assertions work without knowing a view's exact text. Tests idle
 * the main looper, or poll with Views.await, after a navigation step so that posted or background
 * work has landed before they assert.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.car.CarStandIn;
import android.car.VehiclePropertyIds;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.carlocksound.LockSoundSiteStandIn;

import example.cloud.CloudStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings, cloud and host jobs from the start: plaza community tab, lock-sound compat assets, version, audio delete, backup, park check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = CarStandIn.class)
public class CloudAndHostTest {

    /** The first visible text view in any window whose text contains part. */
    private static TextView findContaining(View view, String part) {
        // A view that is not VISIBLE is skipped with its whole subtree, because the recursion
        // never reaches its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        // The instanceof test sits in the loop condition, so a plain view runs zero iterations;
        // the search is depth-first, and the first match in child order wins.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = findContaining(((android.view.ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    static TextView findContaining(MainActivity activity, String part) {
        // Tries each window root from Views.windows in turn, so text in a dialog window is found
        // as well as in the main one.
        for (View root : Views.windows(activity)) {
            TextView found = findContaining(root, part);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void communityTabListsTheCloudsSharedFunctionsAndAuthors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points the app's settings at the cloud and marks the network up; try-with-resources
        // closes the cloud even when an assertion fails.
        try (CloudStandIn cloud = CloudMaintenanceTest.pointedCloud(app)) {
            MainActivity activity = (MainActivity) Start.launch();
            // The model is set after launch, and the catalog below is stored under that model's id
            // so the page asks for it.
            CarModels.applyCurrent(CarModels.LYNK_08, true);
            String car = CarModels.getCurrent().id;
            JSONArray items = new JSONArray().put(share("cloud:seat-heat", "座椅加热", 356517131, "小王"))
                    .put(share("cloud:seat-vent", "座椅通风", 356517139, "老李"));
            // Carries the cloudOnlySchema marker and a complete catalogEntries list that names
            // both items, the two things CatalogRulesTest shows applySchema requires.
            cloud.putCatalog(car, "", new JSONObject().put("schema", 1).put("cloudOnlySchema", 1)
                    .put("vehicleId", car).put("revision", 5).put("items", items)
                    .put("catalogAuthoritySchema", 1).put("catalogComplete", true)
                    .put("catalogEntries", new JSONArray()
                            .put(new JSONObject().put("key", "cloud:seat-heat").put("name", "座椅加热").put("category", "座椅").put("order", 1))
                            .put(new JSONObject().put("key", "cloud:seat-vent").put("name", "座椅通风").put("category", "座椅").put("order", 2))));
            activity.showPage("plaza");
            ShadowLooper.idleMainLooper();
            Views.click(activity, "车友分享");
            // The shares load asynchronously, so the test polls until both names appear instead of
            // asserting right after the click.
            Views.await("the shared functions", () -> findContaining(activity, "座椅加热") != null && findContaining(activity, "座椅通风") != null);
            assertNotNull(Views.find(activity, "车友 小王"));
            // Confirms the list came through the catalog endpoint and not from some other source.
            assertFalse(cloud.requests("/api/property-library/catalog").isEmpty());
            // An author chip lists only that author's shares.
            Views.click(activity, "车友 老李");
            assertNotNull(findContaining(activity, "座椅通风"));
            assertNull(findContaining(activity, "座椅加热"));
            // The chip's refresh syncs the counts off the main thread; the closed page drops that late answer.
            activity.finish();
        }
    }

    @Test public void lockSoundCompatPathFetchesItsAssetsFromTheSite() throws Exception {
        try (LockSoundSiteStandIn site = new LockSoundSiteStandIn()) {
            site.addAsset("app.js", "application/javascript", "let a = 1;".getBytes(StandardCharsets.UTF_8));
            // The system property points the app at the local site; the finally block clears it so
            // later tests see no override.
            System.setProperty("jiplus.carlocksound", site.siteUrl());
            MainActivity activity = (MainActivity) Start.launch();
            activity.showPage("settings");
            ShadowLooper.idleMainLooper();
            // Opens the device category first, since the audio center is reached from there.
            activity.findViewById(R.id.settings_category_devices).performClick();
            activity.showAudioCenter();
            ShadowLooper.idleMainLooper();
            Views.click(activity, "车机提示音网站");
            // The site page opens in a dialog, so the WebView is looked up in the latest dialog's
            // decor view rather than the activity.
            WebView web = Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            // The host's WebView answers the capability check: no modern syntax, so the compat engine loads.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            ShadowLooper.idleMainLooper();
            // The page switching to the compat engine shows text containing the compat marker
            // somewhere in a window.
            assertNotNull(findContaining(activity, "兼容"));
            // The page asks for its script; the WebView does that off the main thread.
            Uri asset = Uri.parse(site.siteUrl() + "assets/app.js");
            WebResourceRequest request = new WebResourceRequest() {
                public Uri getUrl() { return asset; }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            };
            // shouldInterceptRequest runs on a worker thread, as the WebView would run it; join
            // waits at most 30 seconds and does not fail by itself, so a hang shows up only as the
            // assertion below failing.
            Thread worker = new Thread(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request));
            worker.start();
            worker.join(30_000);
            // The site saw the asset path, so the request was forwarded to the site rather than
            // answered locally.
            assertTrue(site.requests.contains("/assets/app.js"));
        } finally {
            System.clearProperty("jiplus.carlocksound");
        }
    }

    @Test public void releaseHistoryShowsTheCurrentVersion() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_help).performClick();
        activity.findViewById(R.id.settings_release_history).performClick();
        ShadowLooper.idleMainLooper();
        // The trailing newline in the searched text makes the version end exactly there, so a
        // longer version beginning with the same digits would not match.
        assertNotNull(findContaining(activity, "当前版本：2.5.9\n"));
    }

    @Test public void deletingAnAudioFunctionRemovesItsImportedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getCacheDir(), "bell.wav");
        // 2000 zero bytes are enough to form a file for importAudio to copy.
        try (FileOutputStream out = new FileOutputStream(source)) { out.write(new byte[2000]); }
        // As the outside-audio import saves it: the imported copy, the play function, and the link.
        ActionNames audio = new ActionNames(app);
        ActionNames.AudioEntry entry = audio.importAudio(Uri.fromFile(source));
        FunctionCatalog catalog = new FunctionCatalog(app);
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(catalog.newFunctionId(), "门铃", ActionNames.ACTION_PLAY, 0, 0, "LOCAL");
        catalog.add(binding);
        // Links the play function to the imported entry so that deleting the function has a file
        // to remove.
        audio.updateItem(binding.id, entry.id, 80);
        // A non-null result shows the import actually wrote its own copy, which the deletion below
        // must remove.
        File copy = audio.existingFile(entry);
        assertNotNull(copy);

        MainActivity activity = (MainActivity) Start.launch();
        Views.click(activity, "功能中心");
        // The manage button's text is built from the function's display name, so the test asks the
        // activity for that name.
        Views.click(activity, "管理 " + activity.getItemName(binding));
        Views.click(activity, "删除功能");
        Views.click(activity, "删除");
        assertFalse(copy.exists());
        // A fresh ActionNames instance finds no link, so the removal was persisted and not just
        // dropped from memory.
        assertEquals(null, new ActionNames(app).findByFunctionId(binding.id));
    }

    @Test public void manualBackupIsWrittenToDownloadJiPlusBackups() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.showPage("settings");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.settings_category_maintenance).performClick();
        activity.findViewById(R.id.settings_configuration_backup).performClick();
        ShadowLooper.idleMainLooper();
        Views.click(activity, "立即备份");
        // The backup is written off the main thread, so the test waits for its message before
        // looking for the file.
        Views.await("the backup's message", () -> Views.find(activity, "配置已备份") != null);
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/JiPlus/backups");
        // Only files with the .jiplus-backup suffix count, and exactly one must be there after one
        // tap.
        File[] written = folder.listFiles((dir, name) -> name.endsWith(".jiplus-backup"));
        assertNotNull(written);
        assertEquals(1, written.length);
        assertEquals("manual", ConfigBackups.readBackupInfoFromFile(written[0]).source);
        // It is listed for a restore through the media provider.
        assertNotNull(ConfigBackups.listBackups(activity).get(0).uri);
    }

    @Test public void labSoundParkCheckReadsTheCarsGearAndSpeed() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // 4 is park in the Android VehicleGear values; with speed 0 the check returns without
        // throwing.
        CarStandIn.setProperty(VehiclePropertyIds.GEAR_SELECTION, 0, 4);
        CarStandIn.setProperty(VehiclePropertyIds.PERF_VEHICLE_SPEED, 0, 0f);
        SoundRuleApplier.checkReady(activity);
        // 8 is drive, so the same check now throws an IOException whose message names the P gear.
        CarStandIn.setProperty(VehiclePropertyIds.GEAR_SELECTION, 0, 8);
        try {
            SoundRuleApplier.checkReady(activity);
            fail("not in park");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("P 挡"));
        }
    }

    private static JSONObject share(String key, String name, int propertyId, String author) throws Exception {
        // A community share with a VHAL Int32 property in area 1 that writes 1 directly; the
        // author's nickname is what the plaza's author chips show.
        return new JSONObject().put("key", key).put("name", name).put("category", "座椅").put("source", "VHAL")
                .put("dataType", "Int32").put("access", "RW").put("propertyId", propertyId).put("areaId", 1)
                .put("catalogRevision", 1).put("controlMode", "direct").put("writeValue", "1")
                .put("origin", "community").put("contributorNickname", author);
    }
}
