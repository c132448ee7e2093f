/*
 * Tests DeviceRepository over a core2_store preferences file that setUp clears, so each
 * constructor sees only the keys a test wrote. The constructor decides between a fresh install and
 * an upgrade from keys already present: an old key leads it to seed six scenes and run the
 * selector migrations, while empty preferences give no scenes. Other tests check per-device keys,
 * the separate overlay size and position stores, the round trip through exportSettings and
 * importConfig, binding fields and how PickerKinds persists through the repository.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DeviceRepository's start-up migrations, device operation store, overlay stores, menu visibility
 * and settings export/import; catalog fields.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRepositoryTest {
    private SharedPreferences prefs;

    @Before public void setUp() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("core2_store", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    @Test public void upgradeWithoutScenesSeedsDefaultsAndRunsSelectorMigrations() {
        // An existing rail width of 950 is what makes this an upgrade. The migration resets the
        // width to 300 and sets its done flags so it does not run again.
        prefs.edit().putInt("ss_rail_w", 950).commit();
        DeviceRepository repo = new DeviceRepository(prefs);
        assertEquals(6, repo.loadScenes().size());
        assertTrue(prefs.getBoolean("selector_rail_layout_v1", false));
        assertEquals(300, prefs.getInt("ss_rail_w", 0));
        assertTrue(prefs.getBoolean("selector_smoke_v1", false));
    }

    @Test public void freshInstallStartsWithNoScenes() {
        assertEquals(0, new DeviceRepository(prefs).loadScenes().size());
    }

    @Test public void deviceOperationRaisesNavRevisionAndRefusesInvalid() {
        DeviceRepository repo = new DeviceRepository(prefs);
        // The first operation saved for a device raises its nav revision from 0 to 1. An empty
        // device id is ignored, so its revision stays 0.
        repo.setDeviceOperation("AA:BB:CC:DD:EE:01", new ActionConfig("{}"));
        assertEquals(1L, repo.getKnobNavRevision("AA:BB:CC:DD:EE:01"));
        repo.setDeviceOperation("", new ActionConfig("{}"));
        assertEquals(0L, repo.getKnobNavRevision(""));
    }

    @Test public void overlaySizeAndPositionKeepTheirOwnKeys() {
        DeviceRepository repo = new DeviceRepository(prefs);
        assertTrue(repo.saveOverlaySize("song", 1, "card", 4000, 3000, "music"));
        assertTrue(repo.saveMenuOverlayPosition("song", 1, "card", 1200, 800, "music"));
        // Size and position are separate stores: reading "x" from the size store gives the default
        // -1 even though a position x of 1200 was saved.
        assertEquals(4000, repo.readMenuOverlaySize("song", 1, "card", "w", -1, "music"));
        assertEquals(1200, repo.getOverlayPosition("song", 1, "card", "x", -1, "music"));
        assertEquals(-1, repo.readMenuOverlaySize("song", 1, "card", "x", -1, "music"));
    }

    @Test public void cardSkinsAreKnownIdsAndIdListsAreJsonArrays() throws Exception {
        assertTrue(DeviceRepository.isKnownDeviceId("neon_glass"));
        assertFalse(DeviceRepository.isKnownDeviceId("lynk08"));
        // The id list is saved as a JSON array string, so two ids parse back as an array of length
        // 2.
        new DeviceRepository(prefs).saveIdArray("ids", new String[]{"a", "b"});
        assertEquals(2, new JSONArray(prefs.getString("ids", "")).length());
    }

    @Test public void catalogKeepsCreatorFieldsAndResolvesFunctionTags() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences funcs = context.getSharedPreferences("core2_funcs", Context.MODE_PRIVATE);
        funcs.edit().clear().commit();
        FunctionCatalog catalog = new FunctionCatalog(funcs);
        FunctionCatalog.Binding b = new FunctionCatalog.Binding("fn_1", "灯", "X", 0, 0, "APP");
        b.builtIn = true; b.target = "AA:BB"; b.verifiedAt = 42L;
        catalog.saveBinding(b);
        // findBinding also accepts the "fn:" form of the id. builtIn, target and verifiedAt
        // survive saving.
        FunctionCatalog.Binding read = catalog.findBinding("fn:fn_1");
        assertTrue(read.builtIn);
        assertEquals("AA:BB", read.target);
        assertEquals(42L, read.verifiedAt);
    }

    @Test public void menuVisibilityKeysFunctionsByIdAndKeepsTheIdListReadable() {
        // CarModels is static, so the test sets a model first and clears it again at the end to
        // keep later tests from inheriting it.
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        DeviceRepository repo = new DeviceRepository(prefs);
        String mac = "AA:BB:CC:DD:EE:02";
        repo.saveDeviceProfile(mac, "knob", "knob", "", "lynk");
        List<FunctionCatalog.Binding> items = Arrays.asList(new FunctionCatalog.Binding("fn_a", "A", "fn:x", 0, 0, "APP"),
                new FunctionCatalog.Binding("fn_b", "B", "fn:y", 0, 0, "APP"));
        // Only fn_a is enabled, so it is the first enabled function. Enabling fn_b then appends
        // it, giving the order fn_a, fn_b.
        assertTrue(repo.saveMenuVisibility(mac, items, Collections.singletonList("fn_a")));
        assertEquals("fn_a", repo.getEnabledFunctions(mac, items).get(0).id);
        assertTrue(repo.setSelectorFunctionEnabled(mac, items, "fn_b", true));
        assertEquals(Arrays.asList("fn_a", "fn_b"), repo.getSelectorFunctions(mac));
        CarModels.applyCurrent(null, false);
    }

    @Test public void exportKeepsTheStyleDefaultYAndImportRestoresTheEnabledSwitch() throws Exception {
        DeviceRepository repo = new DeviceRepository(prefs);
        repo.setEnabled(false);
        JSONObject exported = repo.exportSettings();
        // selectorY is exported as 72 even though the test never set it.
        assertEquals(72, exported.getInt("selectorY"));
        prefs.edit().clear().commit();
        DeviceRepository fresh = new DeviceRepository(prefs);
        // Importing into cleared preferences restores the disabled switch.
        fresh.importConfig(exported);
        assertFalse(fresh.isEnabled());
    }

    @Test public void overlayPanelSavesPositionAndSizeApartAndReloadsTheSize() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        DeviceRepository repo = new DeviceRepository(prefs);
        List<FunctionCatalog.Binding> items = Collections.singletonList(new FunctionCatalog.Binding("fn_a", "A", "fn:x", 0, 0, "APP"));
        PickerKinds overlay = new PickerKinds(context, repo, null);
        overlay.apply("AA:BB:CC:DD:EE:03", items, 0, "--", items.get(0), true, 0);
        // Moving only saves a position, so the size store stays an empty JSON object. setBounds
        // then saves a size.
        assertTrue(overlay.moveTo("bar", 3000, 2000, true));
        assertEquals("{}", prefs.getString("menu_overlay_sizes", "{}"));
        assertTrue(overlay.setBounds("bar", 9000, 5000, 3000, 2000, true));
        // A new PickerKinds reads the saved size back through the repository, so element 5 of its
        // layout metrics must match the first panel's within 0.5.
        PickerKinds reopened = new PickerKinds(context, repo, null);
        reopened.apply("AA:BB:CC:DD:EE:03", items, 0, "--", items.get(0), true, 0);
        assertEquals(overlay.getLayoutMetrics("bar")[5], reopened.getLayoutMetrics("bar")[5], 0.5f);
    }
}
