/*
 * Tests how FunctionCatalog stores functions in the startx_funcs preferences, how CategoryResolver
 * files a function once its category is removed, and the static model rules in CarModels. setUp
 * clears the preferences, so each test sees only what it wrote. store writes a fixed four-entry
 * list with a chosen schema number, so the migrations run by the FunctionCatalog constructor can
 * be seen through stored. Most tests build a second FunctionCatalog over the same preferences,
 * which shows that one instance reads back what another saved.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The function catalog (prefs startx_funcs): migration, bindings, combos; the car model rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreCatalogTest {
    private SharedPreferences prefs;

    @Before public void setUp() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("startx_funcs", Context.MODE_PRIVATE);
        // commit is synchronous, so the preferences are empty before the test's first
        // FunctionCatalog constructor reads them.
        prefs.edit().clear().commit();
    }

    /**
     * Entries a and b carry a title and a mapping that a migration rewrites. Entry c carries the
     * community catalog key. Entry d has the same profile id as c but no key, so it shows that
     * only keyed entries change.
     */
    private void store(int schema) throws Exception {
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("id", "a").put("title", "主驾自动空调").put("action", "HVAC_AUTO")
                        .put("propertyId", 354419978).put("areaId", 1).put("vehicleProfileId", "geely-8"))
                .put(new JSONObject().put("id", "b").put("title", "出风").put("action", "HVAC_FLOW")
                        .put("propertyId", 356517121).put("areaId", 1).put("vehicleProfileId", "geely-8")
                        .put("mapping", "1=吹脚;2=吹脚+吹面;3=吹面;4=吹面+吹窗;5=吹窗;6=吹脚+吹窗"))
                .put(new JSONObject().put("id", "c").put("title", "社区").put("action", "X")
                        .put("catalogKey", FunctionCatalog.COMMUNITY_CATALOG_KEY).put("vehicleProfileId", "lynk-07"))
                .put(new JSONObject().put("id", "d").put("title", "其他").put("action", "Y").put("vehicleProfileId", "lynk-07"));
        // The FunctionCatalog constructor compares this schema number against 19 to choose which
        // migration steps to run. Storing 19 leaves the entries as written.
        prefs.edit().putString("list", list.toString()).putInt("schema", schema).commit();
    }

    /**
     * Parses the raw JSON rather than going through FunctionCatalog, so the test sees exactly what
     * the constructor persisted. It scans in order, returns the first entry whose id matches, and
     * returns null if none does.
     */
    private JSONObject stored(String id) throws Exception {
        JSONArray list = new JSONArray(prefs.getString("list", "[]"));
        for (int i = 0; i < list.length(); i++) if (id.equals(list.getJSONObject(i).getString("id"))) return list.getJSONObject(i);
        return null;
    }

    /** Deleting a category moves its functions to 其他, those filed there by hand (by function id) too. */
    @Test public void deletedCategoryMovesItsFunctionsToOther() throws Exception {
        // Schema 19 keeps the migrations from touching entry a before it is filed by hand.
        store(19);
        FunctionCatalog catalog = new FunctionCatalog(prefs);
        // This DeviceRepository keeps its own preferences, apart from startx_funcs; the menu
        // category set on it is what displayName reads.
        DeviceRepository repo = new DeviceRepository(org.robolectric.RuntimeEnvironment.getApplication());
        repo.setMenuCategory("a", "常用");
        assertEquals("常用", CategoryResolver.displayName(catalog.findBinding("a"), repo));
        CarHeaderUpdater.removeFromCategory(catalog, repo, "常用", false);
        // A fresh FunctionCatalog re-reads the preferences, so the check covers what
        // removeFromCategory persisted and not only the state held in memory.
        assertEquals("其他", CategoryResolver.displayName(new FunctionCatalog(prefs).findBinding("a"), repo));
    }

    @Test public void oldCatalogMigratesToSchema19Once() throws Exception {
        // Schema 3 runs every step: a's title is shortened, b's mapping is renumbered, and c's
        // profile id is replaced because of its catalog key.
        store(3);
        new FunctionCatalog(prefs);
        assertEquals(19, prefs.getInt("schema", 0));
        assertEquals("自动空调", stored("a").getString("title"));
        assertEquals("1=吹面;2=吹脚;3=吹脚+吹面;4=吹窗;5=吹面+吹窗;6=吹脚+吹窗", stored("b").getString("mapping"));
        assertEquals("lynk-07-2026", stored("c").getString("vehicleProfileId"));
        assertEquals("lynk-07", stored("d").getString("vehicleProfileId"));
        // The second constructor leaves the stored string identical, which shows that a list
        // already at schema 19 is not migrated again.
        String after = prefs.getString("list", "");
        new FunctionCatalog(prefs);
        assertEquals(after, prefs.getString("list", ""));
    }

    @Test public void schema18OnlyMovesTheCommunityEntryAnd19NothingAtAll() throws Exception {
        // From 18 only the last step runs, so a keeps its old title while c still moves to the new
        // profile id.
        store(18);
        new FunctionCatalog(prefs);
        assertEquals("主驾自动空调", stored("a").getString("title"));
        assertEquals("lynk-07-2026", stored("c").getString("vehicleProfileId"));
        store(19);
        new FunctionCatalog(prefs);
        assertEquals("lynk-07", stored("c").getString("vehicleProfileId"));
        // With no list stored at all, the constructor writes an empty JSON array under "list".
        prefs.edit().clear().commit();
        new FunctionCatalog(prefs);
        assertEquals("[]", prefs.getString("list", null));
    }

    @Test public void bindingsAndCombosAreStoredAndRead() throws Exception {
        FunctionCatalog catalog = new FunctionCatalog(prefs);
        // The minimum and maximum are given as the strings "16" and "32"; minValue parses the
        // first into the Double 16 checked below.
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding(catalog.newFunctionId(), "空调温度",
                "HVAC_TEMP", 358614275, 1, "AUTO", "", "0.5", FunctionCatalog.TYPE_SLIDER, "16", "32");
        binding.catalogKey = "cloud:temp";
        binding.inputModes = "button,rotary";
        catalog.saveBinding(binding);
        FunctionCatalog.Binding read = new FunctionCatalog(prefs).findBinding(binding.id);
        assertNotNull(read);
        assertEquals("空调温度", read.title);
        assertEquals("0.5", read.step);
        assertEquals(Double.valueOf(16), FunctionCatalog.minValue(read));
        assertTrue(FunctionCatalog.isTemperatureBinding(read));
        assertTrue(FunctionCatalog.supportsRotation(read));
        assertTrue(FunctionCatalog.acceptsMode(read, FunctionCatalog.MODE_ROTARY));
        // bindingForDevice accepts the "fn:" + id form and resolves it to the same binding as
        // findBinding.
        assertEquals(read.id, catalog.bindingForDevice("fn:" + read.id).id);

        // The padded title comes back trimmed from labelFor, and the 90 000 ms delay comes back as
        // 60 000 ms, so the stored step delay is capped at 60 s.
        FunctionCatalog.Combo combo = new FunctionCatalog.Combo("c1", " 回家 ",
                Collections.singletonList(new DeviceRepository.ActionDelay("scene:home", 90_000L)));
        catalog.saveCombo(combo);
        String key = FunctionCatalog.comboKeyFor("c1");
        assertTrue(FunctionCatalog.isComboKey(key));
        // The bare prefix with no id after it is not a combo key.
        assertFalse(FunctionCatalog.isComboKey(FunctionCatalog.COMBO_PREFIX));
        assertEquals("回家", catalog.labelFor(key));
        assertEquals(60_000L, catalog.findCombo("c1").steps.get(0).delayMs);
        catalog.removeCombo("c1");
        // Once the combo is removed, labelFor returns a fixed deleted-combo label instead of the
        // old title.
        assertEquals("组合已删除", catalog.labelFor(key));

        // A catalog function leaves a deleted marker behind so the catalogue does not re-add it.
        catalog.removeBinding(binding.id);
        // The marker's sourceId is "@function:" followed by the binding's catalogKey, and it is
        // the only entry in the menu library.
        assertTrue(catalog.allBindings().isEmpty());
        JSONObject marker = new JSONArray(catalog.menuLibrary()).getJSONObject(0);
        assertTrue(marker.getBoolean("deleted"));
        assertEquals("@function:cloud:temp", marker.getString("sourceId"));
    }

    @Test public void aNonObjectInTheImportedListDoesNotDropTheFunctionsAfterIt() throws Exception {
        FunctionCatalog catalog = new FunctionCatalog(prefs);
        // The number 5 sits between two objects. Entry b after it is still imported, and the count
        // of 3 with c shows the non-object is skipped rather than stored.
        catalog.importList(new JSONArray().put(new JSONObject().put("id", "a").put("title", "甲").put("action", "X"))
                .put(5).put(new JSONObject().put("id", "b").put("title", "乙").put("action", "Y")));
        catalog.saveBinding(new FunctionCatalog.Binding("c", "丙", "Z", 0, 0, "AUTO"));
        assertNotNull(new FunctionCatalog(prefs).findBinding("b"));
        assertEquals(3, catalog.allBindings().size());
    }

    @Test public void carModelRules() {
        // A blank id still yields a model, one whose catalog is disabled. A padded mixed-case id
        // is trimmed and lower-cased, and that unknown id keeps its catalog enabled.
        assertTrue(CarModels.findModel("").catalogDisabled);
        assertEquals("foo-1", CarModels.findModel(" Foo-1 ").id);
        assertFalse(CarModels.findModel("foo-1").catalogDisabled);
        assertFalse(CarModels.isValidId("unselected"));
        // Ids are refused when they are the placeholder "unselected" or when they start with a
        // digit.
        assertFalse(CarModels.isValidId("1abc"));
        assertTrue(CarModels.isDefaultModel(null));
        CarModels.applyCurrent(CarModels.findModel("lynk-08"), true);
        // Applying null raises the generation counter by exactly one and leaves a current model
        // whose catalog is disabled.
        long generation = CarModels.getGeneration();
        assertEquals("lynk-08", CarModels.getCurrent().id);
        CarModels.applyCurrent(null, false);
        assertEquals(generation + 1, CarModels.getGeneration());
        assertTrue(CarModels.getCurrent().catalogDisabled);
        assertNull(CarModels.matchModel());
    }

    /** A confirmed but blank saved model selects the placeholder without listing it as a model. */
    @Test public void blankSavedModelIsNotListed() {
        // Even with a blank id, the current model becomes the "unselected" placeholder, which
        // never appears in MODELS.
        CarModels.selectModel("", true);
        assertEquals("unselected", CarModels.getCurrent().id);
        for (CarModels.CarModel model : CarModels.MODELS) assertFalse(model.id, "unselected".equals(model.id));
    }
}
