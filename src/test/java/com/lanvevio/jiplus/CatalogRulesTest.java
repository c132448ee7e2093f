/*
 * Exercises under Robolectric the rule helpers behind the vehicle-control catalog and automations:
 * slider checks and status text in CarControl, row filtering, source and identity matching in
 * ParamMatcher, int32 parsing in FunctionFilter, Mijia condition checks in EnergyCheck and the
 * cruise-lamp rule builder. Inputs are built as JSONObject rows, ControlItem fields or PropertyRef
 * fields through the small private factories, so each assertion pins one parser's behaviour on
 * edge input. setUp makes LYNK_08 the current model before every test, and catalog() and
 * applySchema read that model through CarModels.getCurrent(), so those results depend on setUp
 * running first.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalog filtering, parameter matching, Mijia state conditions and the cruise-lamp rule. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    @Before public void setUp() {
        // Runs before each test so that CarModels.getCurrent(), which catalog() and the schema
        // test pass to CarControl, returns the same model every time.
        CarModels.applyCurrent(CarModels.LYNK_08, true);
    }

    /**
     * Every test row carries these four fields; callers chain further put calls onto the result
     * because JSONObject.put returns the same object.
     */
    private static JSONObject item(String key, String name, String category, String action) throws Exception {
        return new JSONObject().put("key", key).put("name", name).put("category", category).put("builtinAction", action);
    }

    /**
     * Wraps the rows in the {items:[...]} root that the two-argument CarControl constructor parses
     * together with the current model.
     */
    private static CarControl catalog(JSONObject... items) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) array.put(item);
        return new CarControl(new JSONObject().put("items", array), CarModels.getCurrent());
    }

    /**
     * Range and step stay strings here, so isValidSlider has to parse them itself; that lets the
     * test feed non-numeric and infinite text.
     */
    private static CarControl.ControlItem control(String min, String max, String step) {
        CarControl.ControlItem item = new CarControl.ControlItem();
        item.controlMode = "slider";
        item.minValue = min;
        item.maxValue = max;
        item.step = step;
        return item;
    }

    @Test public void sliderNeedsFiniteOrderedRangeAndPositiveStep() {
        // A slider passes only with finite bounds in order and a positive step: 16..32 by 0.5
        // passes, while reversed bounds, an Infinity bound, step 0 and the text low each fail.
        assertTrue(CarControl.isValidSlider(control("16", "32", "0.5")));
        assertFalse(CarControl.isValidSlider(control("32", "16", "1")));
        assertFalse(CarControl.isValidSlider(control("16", "Infinity", "1")));
        assertFalse(CarControl.isValidSlider(control("16", "32", "0")));
        assertFalse(CarControl.isValidSlider(control("low", "32", "1")));
        // formatSummary keeps only the labels of a value=label mapping and joins them with a
        // slash: 1=Eco;2=Sport gives Eco / Sport.
        assertEquals("Eco / Sport", CarControl.formatSummary("1=Eco;2=Sport"));
        // describeStatus picks its text from the origin and status pair, and the two community
        // statuses give different messages.
        assertEquals("待补参数 · 请先在 EVCC 核对选项", CarControl.describeStatus("community", "needs-configuration"));
        assertEquals("车友已实测 · 请核对车机版本", CarControl.describeStatus("community", "verified"));
    }

    @Test public void catalogKeepsOnlyUsableRowsAndFiltersByCategory() throws Exception {
        CarControl control = catalog(
                item("k1", "空调温度", "空调", "HVAC_TEMP").put("controlMode", "slider")
                        .put("minValue", "16").put("maxValue", "32").put("step", "0.5"),
                item("k2", "座椅通风", "座椅", "").put("propertyId", 7).put("source", "VHAL")
                        .put("access", "R").put("dataType", "Int32").put("mapping", "0=关;1=开"),
                item("k3", "", "空调", "FOG"),
                item("k4", "双闪", "推荐", "HAZARD"));
        // Only k1 and k4 are kept: k2, with an empty builtinAction and read-only access, and k3,
        // with an empty name, are dropped even though k2 carries a full VHAL property spec.
        assertEquals(2, control.getItems().size());
        assertEquals("k1", control.filterByCategory("空调").get(0).key);
        assertEquals(1, control.filterByCategory("空调").size());
        assertEquals("k4", control.filterByCategory("推荐").get(0).key);
        // A blank category returns every kept row rather than none.
        assertEquals(2, control.filterByCategory(" ").size());
        // Categories come only from kept rows, in row order, so the category of the dropped k2
        // does not appear.
        assertEquals(Arrays.asList("空调", "推荐"), control.getCategories());
        // A dropped row cannot be found by key either.
        assertNull(control.findItem("k2"));
    }

    @Test public void cloudCatalogNeedsSchemaAndCompletePublishList() throws Exception {
        CarControl control = new CarControl(org.robolectric.RuntimeEnvironment.getApplication());
        JSONObject root = new JSONObject().put("items", new JSONArray().put(item("cloud:a", "雾灯", "灯光", "FOG")));
        // applySchema checks the root in stages with a separate message for each; with no
        // cloudOnlySchema marker it fails at the first stage.
        try { control.applySchema(root, CarModels.getCurrent()); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("云端目录尚未升级，请稍后重新同步", expected.getMessage()); }
        // With the marker present, the next stage wants a publish list, and there is still none.
        root.put("cloudOnlySchema", 1);
        try { control.applySchema(root, CarModels.getCurrent()); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("云端车型目录缺少完整发布清单", expected.getMessage()); }
        // The publish list names cloud:b while the only item is cloud:a, so the check fails with a
        // message that ends in the unmatched key.
        root.put("catalogEntries", new JSONArray().put(new JSONObject().put("key", "cloud:b")));
        try { control.applySchema(root, CarModels.getCurrent()); fail(); }
        catch (IllegalArgumentException expected) { assertTrue(expected.getMessage().endsWith("cloud:b")); }
    }

    @Test public void listFilterSplitsCommunityAndMatchesTheAuthorExactly() {
        CarControl.ControlItem community = new CarControl.ControlItem();
        community.key = "cloud:1"; community.origin = "community"; community.name = "氛围灯"; community.contributorNickname = "AB12";
        CarControl.ControlItem local = new CarControl.ControlItem();
        local.key = "local:1"; local.name = "系统音量"; local.category = "Sys"; local.builtinAction = "VOLUME";
        List<CatalogUtil.ListEntry> entries = Arrays.asList(
                new CatalogUtil.ListEntry(community, "lynk-08", false), new CatalogUtil.ListEntry(local, "lynk-08", false));
        // With true, community rows are searched by contributor nickname, and the match is
        // case-sensitive: AB12 finds one row, ab12 finds none.
        assertEquals(1, CatalogUtil.filterEntriesByCode(entries, true, "", "", "AB12").size());
        assertEquals(0, CatalogUtil.filterEntriesByCode(entries, true, "", "", "ab12").size());
        // With false, the name query only reaches non-community rows: a prefix of the local row's
        // name finds it, while a prefix of the community row's name finds nothing.
        assertEquals("local:1", CatalogUtil.filterEntries(entries, false, "", "系统").get(0).info.key);
        assertEquals(0, CatalogUtil.filterEntries(entries, false, "", "氛围").size());
    }

    @Test public void sourceNamesNormalizeAndBlankRequestMatchesAnySource() throws Exception {
        // normalizeSource trims its input, maps vendor to VHAL, upper-cases known names and
        // returns a fixed fallback text for a blank source.
        assertEquals("VHAL", ParamMatcher.normalizeSource(" vendor "));
        assertEquals("ECARX_VHAL", ParamMatcher.normalizeSource("ecarx_vhal"));
        assertEquals("未知", ParamMatcher.normalizeSource(""));
        JSONObject property = new JSONObject().put("id", 557871372).put("areaId", 0).put("source", "VHAL");
        // Identity needs an equal id and area; a blank requested source matches any source, and a
        // given source is compared without case, so vhal matches VHAL while APVP does not.
        assertTrue(ParamMatcher.matchesIdentity(557871372, 0, "", property));
        assertTrue(ParamMatcher.matchesIdentity(557871372, 0, "vhal", property));
        assertFalse(ParamMatcher.matchesIdentity(557871372, 0, "APVP", property));
        // An area of 1 against the property's 0 fails even though the source is blank.
        assertFalse(ParamMatcher.matchesIdentity(557871372, 1, "", property));
    }

    @Test public void propertyLookupRefusesDisagreeingMatches() throws Exception {
        CarControl agreeing = catalog(item("a", "驾驶模式", "驾驶", "DRIVE_MODE").put("propertyId", 9).put("areaId", 0),
                item("b", "驾驶模式2", "驾驶", "DRIVE_MODE").put("propertyId", 9).put("areaId", 0));
        // Two rows with the same action and the same propertyId and areaId agree, so one row is
        // returned, here the later row b.
        assertEquals("b", ParamMatcher.findProperty(agreeing, "DRIVE_MODE").key);
        CarControl disagreeing = catalog(item("a", "驾驶模式", "驾驶", "DRIVE_MODE").put("propertyId", 9).put("areaId", 0),
                item("b", "驾驶模式2", "驾驶", "DRIVE_MODE").put("propertyId", 9).put("areaId", 1));
        // When the rows disagree on areaId, findProperty returns null rather than pick one; an
        // action that no row has also gives null.
        assertNull(ParamMatcher.findProperty(disagreeing, "DRIVE_MODE"));
        assertNull(ParamMatcher.findProperty(agreeing, "NONE"));
    }

    @Test public void specCopyFillsCapabilityFields() {
        CarControl.ControlItem spec = new CarControl.ControlItem();
        spec.source = "adaptapi"; spec.access = "READ_WRITE"; spec.name = "座椅加热"; spec.hint = "主驾";
        FunctionCatalog.Binding binding = new FunctionCatalog.Binding("f1", "座椅加热", "NONE", 1, 1, "CATALOG");
        // copyFromSpec normalizes the source adaptapi to ADAPT_API, reads READ_WRITE access as
        // writable, and copies the spec's name and hint into the capability name and description.
        ParamMatcher.copyFromSpec(spec, binding);
        assertEquals("ADAPT_API", binding.source);
        assertTrue(binding.capabilityWritable);
        assertEquals("座椅加热", binding.capabilityName);
        assertEquals("主驾", binding.capabilityDescription);
    }

    @Test public void clusterSizeAndValueTextFollowTheModel() {
        // The cluster size is checked per model: galaxy-l7 takes 1920x532 but not 1920x720, the E8
        // takes 7680x936, and lynk-08 matches no size and has no supported profile.
        assertTrue(CarScreenConfig.matchesClusterSize("geely-galaxy-l7", 1920, 532));
        assertFalse(CarScreenConfig.matchesClusterSize("geely-galaxy-l7", 1920, 720));
        assertTrue(CarScreenConfig.matchesClusterSize(CarScreenConfig.E8_MODEL, 7680, 936));
        assertFalse(CarScreenConfig.matchesClusterSize("lynk-08", 1920, 532));
        assertFalse(CarScreenConfig.isSupportedProfile("lynk-08"));
        // format drops the decimals of whole values, rounds others to two places (22.456 gives
        // 22.46) and shows -- for NaN.
        assertEquals("22", ValueTextBinder.format(22.0));
        assertEquals("22.46", ValueTextBinder.format(22.456));
        assertEquals("--", ValueTextBinder.format(Double.NaN));
    }

    @Test public void int32ParsingAndRanges() {
        // Hex text above Integer.MAX_VALUE wraps as a two's-complement int32: 0xFFFFFFFF gives -1
        // and 0x80000000 gives Integer.MIN_VALUE.
        assertEquals(-1, FunctionFilter.parseInt32("0xFFFFFFFF"));
        assertEquals(Integer.MIN_VALUE, FunctionFilter.parseInt32("0x80000000"));
        // Whether a value is in range depends on the source: GEELY_CAPI accepts Integer.MIN_VALUE
        // while VHAL rejects -1.
        assertTrue(FunctionFilter.isValidInt32Range("GEELY_CAPI", Integer.MIN_VALUE));
        assertFalse(FunctionFilter.isValidInt32Range("VHAL", -1));
        // parseValue reads 1 as TRUE for a boolean type, rejects NaN for FLOAT, and parseInt32
        // throws NumberFormatException on trailing letters such as 12a.
        assertEquals(Boolean.TRUE, FunctionFilter.parseValue("1", "boolean"));
        try { FunctionFilter.parseValue("NaN", "FLOAT"); fail(); } catch (IllegalArgumentException expected) { }
        try { FunctionFilter.parseInt32("12a"); fail(); } catch (NumberFormatException expected) { }
    }

    private static long sha256Id(String value) throws Exception {
        // Takes the first 8 bytes of the SHA-256 of the UTF-8 text as a big-endian long; & binds
        // tighter than |, so the sign bit is cleared and then the low bit is set, giving a
        // positive, odd, nonzero id.
        return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
                .getLong() & Long.MAX_VALUE | 1L;
    }

    private static AutomationStore.PropertyRef mijiaMode() throws Exception {
        // A Mijia uint8 mode property with two options; the whole config travels as JSON text in
        // the PropertyRef's mijia field.
        JSONObject config = new JSONObject().put("v", 1).put("account", "u1").put("did", "d1").put("model", "m.fan.1")
                .put("urn", "urn:miot-spec-v2:device:fan:1").put("siid", 2).put("piid", 3).put("format", "uint8")
                .put("property", "urn:miot-spec-v2:property:mode:1").put("unit", "none")
                .put("options", new JSONArray().put("1=低").put("2=高"));
        AutomationStore.PropertyRef ref = new AutomationStore.PropertyRef();
        // The id is computed from this exact text, so the text cannot change afterwards without
        // the id going stale.
        ref.source = "MIJIA"; ref.mijia = config.toString(); ref.id = sha256Id(ref.mijia);
        ref.dataType = "DOUBLE"; ref.descriptorType = true; ref.displayUnit = "";
        return ref;
    }

    @Test public void mijiaConditionConfigIsCheckedAgainstItsFields() throws Exception {
        AutomationStore.PropertyRef ref = mijiaMode();
        EnergyCheck.loadOptions(ref);
        // loadOptions copies the options array into extraValues in order, and formatValue maps the
        // value 2 to the label of its option.
        assertEquals(Arrays.asList("1=低", "2=高"), ref.extraValues);
        assertEquals("高", EnergyCheck.formatValue(ref, "2"));
        ref.area = 1;
        // A nonzero area makes parseConfig refuse the reference with the type-changed message.
        try { EnergyCheck.parseConfig(ref); fail(); } catch (Exception expected) { assertEquals("米家状态类型已改变，请重新选择", expected.getMessage()); }
        // Restoring the area but changing the did inside the text after the id was computed also
        // makes parseConfig throw; the test does not pin that message.
        ref.area = 0; ref.mijia = ref.mijia.replace("d1", "d2");
        try { EnergyCheck.parseConfig(ref); fail(); } catch (Exception expected) { }
    }

    @Test public void mijiaValuesMustFitFormatAndOptions() throws Exception {
        AutomationStore.PropertyRef ref = mijiaMode();
        EnergyCheck.loadOptions(ref);
        // 2 is a listed option and fits uint8, so it comes back unchanged.
        assertEquals(2, EnergyCheck.validateValue(ref, 2));
        // Each bad value breaks at least one check: 3 is not a listed option, 2.5 is not whole,
        // 300 is above the uint8 limit of 255 and is not listed, and true is not a number.
        for (Object bad : new Object[] {3, 2.5, 300, true}) {
            try { EnergyCheck.validateValue(ref, bad); fail(String.valueOf(bad)); } catch (Exception expected) { }
        }
        // An eq condition on a listed value with its matching label passes.
        EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(ref, "eq", "2", "", "高"));
        // Any comparison other than equal or not-equal, here gt, is refused for switch or
        // enumeration states with a JSONException.
        try { EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(ref, "gt", "1", "", "")); fail(); }
        catch (org.json.JSONException expected) { assertEquals("米家开关或枚举状态请选择等于或不等于", expected.getMessage()); }
        // The six-argument form with 5000 as its last argument is refused as well.
        try { EnergyCheck.validateCondition(new AutomationStore.ExtraCondition(ref, "eq", "2", "", "", 5000)); fail(); }
        catch (org.json.JSONException expected) { }
        // A valid value gives a record with a value, while 9, which is not an option, gives a
        // record whose status is ERROR.
        assertNotNull(EnergyCheck.buildRecord(ref, 2, EnergyCheck.nowMillis(), null).value);
        assertEquals("ERROR", EnergyCheck.buildRecord(ref, 9, EnergyCheck.nowMillis(), null).status);
    }

    @Test public void cruiseLampRuleOnlyForCheckedCombinationAndValid() throws Exception {
        AutomationStore.PropertyRef lamp = new AutomationStore.PropertyRef();
        lamp.source = "VHAL"; lamp.id = 557872137L; lamp.name = DrivingStatusBuilder.SIGNAL_NAME;
        // Only a model whose cruise state has been checked gets the rule; lynk-07 is refused with
        // an IllegalArgumentException.
        try { DrivingStatusBuilder.buildStatuses("lynk-07", lamp, "fn:on", "fn:off"); fail(); }
        catch (IllegalArgumentException expected) { assertEquals("本车尚未完成巡航状态核验", expected.getMessage()); }
        // For lynk-08 the first rule has the driving import source and two branches; the second
        // branch fires on any condition and runs only the off action.
        List<AutomationStore.Rule> rules = DrivingStatusBuilder.buildStatuses("lynk-08", lamp, "fn:on", "fn:off");
        AutomationStore.Rule rule = rules.get(0);
        assertEquals("sidande-driving-v1", rule.importSource);
        assertEquals(2, rule.branches.size());
        assertTrue(rule.branches.get(1).anyCondition);
        assertEquals(Arrays.asList("fn:off"), rule.branches.get(1).actions);
        // An unknown state name describes as an empty string.
        assertEquals("", DrivingStatusBuilder.describeState("other"));
        // Serializing the rule with toJson and parsing it back keeps its type, changed.
        assertEquals("changed", AutomationStore.Rule.parseRule(rule.toJson()).type);
    }
}
