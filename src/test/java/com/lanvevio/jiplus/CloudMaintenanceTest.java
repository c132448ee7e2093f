/*
 * Runs the cloud-backed maintenance paths against a CloudStandIn with the network marked up.
 * Before each test a fresh cloud is pointed at and a backup folder under external storage is
 * created and registered with ConfigBackups, and after each test the cloud is closed, so no test
 * sees another's server. UpdateManager reports its progress through com.lanvevio.jiplus.UPDATE
 * broadcasts, which awaitUpdate polls for; the update tests follow the order check, download, open
 * installer, then shutdown. The other tests call the static backup, policy, plaza, directory and
 * catalog helpers directly and check both the stored result and the refusals.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import example.cloud.CloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Cloud and maintenance against the cloud stand-in: self-update (manifest, SHA-256, backup first,
 * installer through the provider), config backup and restore, plaza engagement and submissions,
 * the vehicle directory and catalog sync, and the licence-gated writes. No licence is held.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMaintenanceTest {
    /**
     * The Robolectric application, shared by setup, the helpers and every test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    /** The cloud stand-in, pointed at by the settings, with the network up. */
    static CloudStandIn pointedCloud(Application app) throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        // Writes the cloud's address into the app's settings, which is what lets requests reach
        // this server.
        cloud.point(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network INTERNET capability, so any code that checks for an
        // internet-capable active network finds one.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return cloud;
    }

    @Before public void start() throws Exception {
        cloud = pointedCloud(context);
        File backups = new File(Environment.getExternalStorageDirectory(), "JiPlusBackups");
        // Passes when the folder exists or mkdirs creates it; mkdirs returns false on failure, so
        // a missing folder fails setup here rather than later.
        assertTrue(backups.isDirectory() || backups.mkdirs());
        ConfigBackups.setBackupDirectory(context, backups);
    }

    @After public void stop() { cloud.close(); }

    /** Waits for the update broadcast whose state is one of states. */
    private Intent awaitUpdate(String... states) throws Exception {
        List<String> wanted = Arrays.asList(states);
        // Polls 200 times with 50 ms sleeps, about 10 seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            // Copies the broadcast list first, because background update work may send more
            // broadcasts while this loop iterates.
            for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
                // Returns the first matching broadcast in the order sent; callers include a
                // failure state such as error so that a failure returns at once instead of waiting
                // out the timeout.
                if ("com.lanvevio.jiplus.UPDATE".equals(intent.getAction()) && wanted.contains(intent.getStringExtra("state"))) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no update state " + wanted);
    }

    @Test public void selfUpdateVerifiesBacksUpAndHandsTheApkToTheInstaller() throws Exception {
        // Uses the build's resource package as real package bytes, so the download has a file that
        // can be handed to the installer.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        cloud.publish("stable", AppInfo.getVersionCode(context), "3.0.0", "新功能", "jiplus-3.0.0.apk", apk, null);
        UpdateManager updates = new UpdateManager(context, null);
        updates.checkUpdate(true);
        Intent offer = awaitUpdate("available", "error");
        assertEquals("available", offer.getStringExtra("state"));
        // The offer must still be allowed for the current channel state before it is downloaded.
        assertTrue(ColorPicker.isUpdateAllowed(context, offer));
        // The offer's extras are passed straight back, so the download uses exactly the URL and
        // digest the broadcast carried.
        updates.downloadUpdate(offer.getStringExtra("apk"), offer.getStringExtra("sha256"),
                offer.getStringExtra("version"), offer.getStringExtra("changelog"));
        assertEquals("install_ready", awaitUpdate("install_ready", "error").getStringExtra("state"));
        updates.openInstallerDefault();
        assertEquals("installing", awaitUpdate("installing", "install_failed").getStringExtra("state"));
        // The installer gets a content URI from the app's provider with a read grant, not a file
        // path.
        Intent installer = shadowOf(context).getNextStartedActivity();
        assertEquals("content://com.lanvevio.jiplus.apkprovider/update.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(cloud.requests("/ota/jiplus-3.0.0.apk").size() >= 1);
        // The configuration was backed up before the installer opened.
        assertEquals("before-ota", ConfigBackups.findLatestValidBackup(context).info.source);
        // Stops UpdateManager's background work so it does not outlive the test.
        updates.shutdown();
    }

    @Test public void aPackageWithTheWrongSha256IsRefused() throws Exception {
        byte[] apk = "not the published package".getBytes(StandardCharsets.UTF_8);
        // Builds a well-formed 64-character hex digest that these bytes do not hash to.
        char[] zeros = new char[64];
        Arrays.fill(zeros, '0');
        cloud.publish("stable", AppInfo.getVersionCode(context) + 1, "3.0.1", "", "jiplus-3.0.1.apk", apk, new String(zeros));
        UpdateManager updates = new UpdateManager(context, null);
        updates.checkUpdate(true);
        Intent offer = awaitUpdate("available", "error");
        updates.downloadUpdate(offer.getStringExtra("apk"), offer.getStringExtra("sha256"),
                offer.getStringExtra("version"), offer.getStringExtra("changelog"));
        // install_ready is awaited together with error, and the verification message arrives in
        // the msg extra.
        Intent result = awaitUpdate("install_ready", "error");
        assertEquals("安装包校验失败，请重试", result.getStringExtra("msg"));
        // The rejected download is removed, so no update.apk is left for an installer to pick up.
        assertFalse(new File(context.getFilesDir(), "update.apk").exists());
        updates.shutdown();
    }

    @Test public void aPackageOfferedWithoutSha256CanBeInstalled() throws Exception {
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        // Published with an empty digest string; the download still reaches install_ready and the
        // installer opens.
        cloud.publish("stable", AppInfo.getVersionCode(context), "3.0.2", "", "jiplus-3.0.2.apk", apk, "");
        UpdateManager updates = new UpdateManager(context, null);
        updates.checkUpdate(true);
        Intent offer = awaitUpdate("available", "error");
        updates.downloadUpdate(offer.getStringExtra("apk"), offer.getStringExtra("sha256"),
                offer.getStringExtra("version"), offer.getStringExtra("changelog"));
        assertEquals("install_ready", awaitUpdate("install_ready", "error").getStringExtra("state"));
        updates.openInstallerDefault();
        assertEquals("installing", awaitUpdate("installing", "error").getStringExtra("state"));
        updates.shutdown();
    }

    @Test public void manifestChoiceAndChannelLedgerRules() throws Exception {
        UpdateManifest stable = new UpdateManifest(new JSONObject().put("versionCode", 5), "stable");
        UpdateManifest test = new UpdateManifest(new JSONObject().put("versionCode", 5), "test");
        UpdateManifest owner = new UpdateManifest(new JSONObject().put("versionCode", 6), "owner");
        // Outcomes pinned by this test: stable at 5 against the owner manifest at 6 is not remote,
        // test at 5 against it is remote, and test against ownerDefault is not remote.
        assertFalse(UpdateChooser.choose(stable, owner).remote);
        assertTrue(UpdateChooser.choose(test, owner).remote);
        assertFalse(UpdateChooser.choose(test, UpdateChooser.ownerDefault()).remote);
        // An explicit available false in the JSON reads as unavailable.
        assertFalse(new UpdateManifest(new JSONObject().put("available", false), "stable").available);
        ColorPicker.UpdateState before = ColorPicker.getState(context);
        Intent stale = new Intent("com.lanvevio.jiplus.UPDATE");
        // Captures the current update state into an intent before the channel changes.
        before.writeTo(stale);
        // After setChannel returns true, the intent captured before the switch is no longer
        // allowed, so an offer made under the old channel cannot be installed.
        assertTrue(ColorPicker.setChannel(context, true));
        assertFalse(ColorPicker.isUpdateAllowed(context, stale));
    }

    @Test public void backupAndRestoreNeverCarryCredentials() throws Exception {
        // The store lives in device-protected storage, so it is read through that context.
        SharedPreferences store = context.createDeviceProtectedStorageContext().getSharedPreferences("startx_store", 0);
        store.edit().putString("vehicle_title", "测试车").putString("install_id", "local-id")
                .putString("bind_token", "secret-1").putInt("stage_gap", 3).commit();
        context.getSharedPreferences("startx_funcs", 0).edit().putString("list", "[{},{}]").commit();
        // The two objects in the saved function list give a functionCount of 2.
        ConfigBackups.BackupEntry entry = ConfigBackups.createManualBackup(context);
        String text = new String(Files.readAllBytes(entry.file.toPath()), StandardCharsets.UTF_8);
        // Neither the bind token nor the install id appears anywhere in the written text.
        assertFalse(text.contains("secret-1"));
        assertFalse(text.contains("local-id"));
        assertEquals(2, entry.info.functionCount);

        // Changes the exportable values and the install id so the restore's effect on each can be
        // told apart.
        store.edit().putString("vehicle_title", "别的车").putString("install_id", "new-id").putInt("stage_gap", 9).commit();
        ConfigBackups.restoreEntry(context, entry);
        assertEquals("测试车", store.getString("vehicle_title", ""));
        assertEquals(3, store.getInt("stage_gap", 0));
        // Identity and credentials stay as this install has them.
        assertEquals("new-id", store.getString("install_id", ""));
        assertEquals("secret-1", store.getString("bind_token", ""));
    }

    @Test public void aDamagedOrForeignBackupIsRefused() throws Exception {
        ConfigBackups.BackupEntry entry = ConfigBackups.createManualBackup(context);
        String text = new String(Files.readAllBytes(entry.file.toPath()), StandardCharsets.UTF_8);
        // Renaming one key changes the content without touching the stored checksum, so the
        // restore fails on the checksum.
        Files.write(entry.file.toPath(), text.replace("createdAt", "createdAX").getBytes(StandardCharsets.UTF_8));
        try {
            ConfigBackups.restoreFromFile(context, entry.file);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("checksum"));
        }
        BackupStore.BackupData data = new BackupStore.BackupData();
        // A backup whose only store is one the restore does not know is refused as incomplete or
        // unknown.
        data.putStore("de", "unknown_store", new TreeMap<String, Object>());
        File foreign = BackupStore.writeBackup(context.getCacheDir(), "foreign", data);
        try {
            ConfigBackups.restoreFromFile(context, foreign);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("incomplete or unknown"));
        }
    }

    @Test public void policyKeepsIdentityAndSecretsOut() throws Exception {
        // install_id, cloud_url and token_x are refused, while tokens is allowed, so a key merely
        // containing token is not refused on that ground alone.
        assertFalse(ProtectedConfig.isExportableKey("startx_store", "install_id"));
        assertFalse(ProtectedConfig.isExportableKey("startx_store", "cloud_url"));
        assertFalse(ProtectedConfig.isExportableKey("startx_store", "token_x"));
        assertTrue(ProtectedConfig.isExportableKey("startx_store", "tokens"));
        // A key in the automation store is refused here as well.
        assertFalse(ProtectedConfig.isExportableKey("automation_v1", "master_enabled/"));
        Map<String, Object> values = new TreeMap<>();
        // A device profile holding a bindKey cannot be extracted: extractProtectedValues throws an
        // IOException.
        values.put("device_profiles", "[{\"mac\":\"AA\",\"bindKey\":\"k\"}]");
        try {
            ProtectedConfig.extractProtectedValues("startx_store", values);
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test public void plazaLikesAndSubmissionStatusComeFromTheCloud() throws Exception {
        EngagementCache.EngagementStore engagement = EngagementCache.createStore(context);
        // Liking sets the cached state to liked with a useful count of 1, read back from the same
        // preferences file.
        engagement.like("seat-heat", true);
        EngagementCache.EngagementState state = EngagementCache.loadCache(
                context.getSharedPreferences(EngagementCache.PREFS_NAME, 0)).get("seat-heat");
        assertTrue(state.liked);
        assertEquals(1, state.usefulCount);

        String receipt = "r_0123456789abcdefghijklmnopqrstuvwxyzABCD";
        // The cloud holds a status for this receipt, and fetchStatus stores it in the local
        // receipts list, read back as approved.
        cloud.putSubmission(receipt, new JSONObject().put("id", "0123456789abcdef0123456789abcdef")
                .put("revision", 2).put("status", "approved"));
        CommunitySubmissions.fetchStatus(context, receipt);
        JSONArray receipts = CommunitySubmissions.getLocalReceipts(context);
        assertEquals("approved", receipts.getJSONObject(0).getString("status"));
    }

    @Test public void writesThatNeedALicenceAreRefused() throws Exception {
        JSONObject payload = new JSONObject().put("kind", "function").put("vehicleId", "lynk-08")
                .put("nickname", "小王").put("recipe", new JSONObject().put("name", "座椅加热"));
        try {
            // No licence is held, so submit throws before any request is sent, as the empty
            // request list below shows.
            CommunitySubmissions.submit(context, payload);
            fail();
        } catch (Exception expected) {
        }
        assertTrue(cloud.requests("/api/community-submissions/submit").isEmpty());
        try {
            // fetchText refuses any host other than the app's cloud and throws an IOException
            // before connecting.
            AppInfo.fetchText(context, "https://elsewhere.example/api/logs");
            fail();
        } catch (java.io.IOException e) {
            assertEquals("仅允许吉+ HTTPS 云端地址", e.getMessage());
        }
    }

    @Test public void vehicleDirectorySyncAddsHidesAndRefusesRollback() throws Exception {
        cloud.putVehicleDirectory(new JSONObject().put("schema", 1).put("revision", 4)
                .put("vehicles", new JSONArray().put(new JSONObject().put("id", "lynk-09").put("displayName", "领克09")))
                .put("deletedVehicles", new JSONArray().put(new JSONObject().put("id", "old-car").put("displayName", "旧车"))));
        JSONObject directory = VehicleCatalogCache.fetchVehicleDirectory(context);
        // Saving the revision 4 directory adds lynk-09 under its display name and marks old-car
        // hidden instead of removing it.
        VehicleCatalogCache.saveVehicles(context, directory);
        assertEquals("领克09", CarModels.findModel("lynk-09").name);
        assertTrue(CarModels.findModel("old-car").hidden);
        try {
            // A copy of the same directory at revision 3 is refused, so a lower revision cannot
            // replace the saved one.
            VehicleCatalogCache.saveVehicles(context, new JSONObject(directory.toString()).put("revision", 3));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void catalogSyncSavesAndRefusesAnOlderRevision() throws Exception {
        JSONObject item = new JSONObject().put("key", "cloud:seat-heat").put("name", "座椅加热")
                .put("source", "VHAL").put("dataType", "Int32").put("access", "RW")
                .put("propertyId", 356517131).put("areaId", 1).put("catalogRevision", 1)
                .put("controlMode", "direct").put("writeValue", "1");
        JSONObject catalog = new JSONObject().put("schema", 1).put("cloudOnlySchema", 1).put("vehicleId", "test-car")
                .put("revision", 5).put("items", new JSONArray().put(item))
                .put("catalogAuthoritySchema", 1).put("catalogComplete", true)
                .put("catalogEntries", new JSONArray().put(new JSONObject().put("key", "cloud:seat-heat")
                        .put("name", "座椅加热").put("category", "座椅").put("order", 1)));
        cloud.putCatalog("test-car", "", catalog);
        // Fetched and then saved in two steps; the cache then reports revision 5.
        JSONObject synced = CloudCatalog.syncCatalog(context, "test-car", "");
        CloudCatalog.saveCatalog(context, "test-car", synced);
        assertEquals(5, CloudCatalog.loadCachedCatalog(context, "test-car").getLong("revision"));
        cloud.putCatalog("test-car", "", new JSONObject(catalog.toString()).put("revision", 4));
        try {
            // With revision 4 now on the cloud, syncCatalog throws an IllegalArgumentException
            // instead of returning the older catalog.
            CloudCatalog.syncCatalog(context, "test-car", "");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("云端目录版本回退，保留本地目录", e.getMessage());
        }
    }

    @Test public void changelogReadsTheBundledHistory() throws Exception {
        // The bundled history lists no release newer than this build.
        for (JSONObject release : ChangelogDialog.loadReleases(context)) {
            // Each release's code must be at or below this build's version code.
            assertTrue(release.getInt("code") <= AppInfo.getVersionCode(context));
        }
    }
}
