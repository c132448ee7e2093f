/*
 * Exercises the automation rules and their sharing under Robolectric on a landscape 1280x720
 * screen with a car shadow. The first six tests call the rule engine directly: time windows,
 * condition checks, branch groups, share codes, geofence sampling and QR encoding. The last two
 * launch the app through Start.launch, store the activity in the shared field that await and click
 * read, and drive pages by their visible text. Both read AutomationStore or FunctionCatalog back
 * afterwards to confirm what each import saved.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import example.cloud.CloudStandIn;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Time ranges, condition checks, branch limits, the JA share code, the share QR code, and from the
 * program's start: pasted share codes and EVCC rules, and a friend's cloud short code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class RuleShareTest {
    /**
     * Every condition built here targets the same VHAL property (id 1, area 0, name speed), so
     * conditions differ only in operator and value.
     */
    private static JSONObject condition(String operator, String value) throws JSONException {
        JSONObject target = new JSONObject().put("source", "VHAL").put("id", 1).put("area", 0).put("name", "speed");
        return new JSONObject().put("kind", "condition").put("condition",
                new JSONObject().put("target", target).put("operator", operator).put("value", value));
    }

    /**
     * Passes when the call throws any Exception; if it returns, fail throws an AssertionError,
     * which is an Error rather than an Exception, so it escapes the catch and fails the test.
     */
    private static void refused(String message, ThrowingRunnable call) {
        try { call.run(); fail(message); } catch (Exception expected) { }
    }

    /**
     * Lets lambdas and method references that declare checked exceptions, such as BranchRule.parse
     * or branch::validate, be handed to refused.
     */
    private interface ThrowingRunnable { void run() throws Exception; }

    @Test public void timeRangesWrapPastMidnight() {
        assertTrue(AutomationStore.isValidTime("07:05"));
        // Hours need two digits and stop at 23, so 7:05 and 24:00 are refused.
        assertFalse(AutomationStore.isValidTime("7:05"));
        assertFalse(AutomationStore.isValidTime("24:00"));
        // A range includes its start and excludes its end: 08:00 lies in 07:00–09:00, but 09:00
        // does not.
        assertTrue(AutomationStore.isInTimeRange("08:00", "07:00", "09:00"));
        assertFalse(AutomationStore.isInTimeRange("09:00", "07:00", "09:00"));
        // An end before the start wraps past midnight: 22:00–06:00 covers 23:30 and 05:59 but not
        // 12:00.
        assertTrue(AutomationStore.isInTimeRange("23:30", "22:00", "06:00"));
        assertTrue(AutomationStore.isInTimeRange("05:59", "22:00", "06:00"));
        assertFalse(AutomationStore.isInTimeRange("12:00", "22:00", "06:00"));
        // Empty bounds mean no time limit, so any time matches.
        assertTrue(AutomationStore.isInTimeRange("12:00", "", ""));
    }

    @Test public void invalidConditionsAreRefusedWithTheirMessage() throws Exception {
        // A well-ordered between passes; each row of bad holds the operator, two values and the
        // exact message the JSONException must carry.
        AutomationStore.validateCondition("between", "10", "20");
        String[][] bad = {{"between", "20", "10", "最小值不能大于最大值"}, {"gt", "abc", "", "大小比较必须填写数字"},
                {"changed_within", "0", "", "变化时间窗口须为 1～3600 秒"}, {"like", "1", "", "车辆状态判断无效"}};
        for (String[] c : bad) {
            // The AssertionError from fail is no JSONException, so a wrongly accepted condition
            // fails the test instead of being caught.
            try { AutomationStore.validateCondition(c[0], c[1], c[2]); fail(c[0]); }
            catch (JSONException e) { assertEquals(c[3], e.getMessage()); }
        }
    }

    @Test public void branchGroupsKeepTheirLimits() throws Exception {
        JSONObject group = new JSONObject().put("kind", "group").put("logic", "OR")
                .put("children", new JSONArray().put(condition("gt", "80")).put(condition("lt", "10")));
        BranchRule parsed = BranchRule.parse(group);
        assertTrue(parsed.orLogic);
        assertEquals(2, parsed.getConditions().size());
        parsed.validateExecutable();
        JSONObject deep = group;
        // Wrapping the group MAX_GROUP_DEPTH more times nests it one level past the limit, which
        // parse must refuse.
        for (int i = 0; i < BranchRule.MAX_GROUP_DEPTH; i++) {
            deep = new JSONObject().put("kind", "group").put("logic", "AND").put("children", new JSONArray().put(deep));
        }
        // deep is reassigned in the loop, so the lambda needs this effectively final copy.
        JSONObject tooDeep = deep;
        refused("four levels", () -> BranchRule.parse(tooDeep));
        // A bare condition is not an executable group: parse or validateExecutable must throw.
        refused("a lone condition is no group", () -> BranchRule.parse(condition("eq", "1")).validateExecutable());
        AutomationStore.Branch branch = new AutomationStore.Branch();
        branch.fromTime = "08:00";
        branch.untilTime = "08:00";
        // Equal from and until times leave an empty window, which Branch.validate refuses.
        refused("empty time window", branch::validate);
    }

    @Test public void shareCodeRoundTripsAndRefusesADamagedCode() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.name = "早安播报";
        rule.type = "daily";
        rule.time = "07:30";
        rule.actions.add("automation-say:早上好");
        // The catalog reads the startx_funcs preferences and the store is fresh; the last argument
        // is null.
        String share = AutomationShareCodec.buildShare(rule, new FunctionCatalog(app.getSharedPreferences("startx_funcs", 0)), new AutomationStore(app), null);
        assertTrue(AutomationShareCodec.isShareText(share));
        AutomationShareCodec.ParsedShare parsed = AutomationShareCodec.parse(share);
        assertEquals("早安播报", parsed.getName());
        JSONObject top = new JSONObject(share);
        String payload = top.getString("payload");
        // Changing one middle character (A becomes B, anything else becomes A) always alters the
        // payload, and parse must reject it with a non-empty message.
        int at = payload.length() / 2;
        String damaged = top.put("payload", payload.substring(0, at) + (payload.charAt(at) == 'A' ? 'B' : 'A') + payload.substring(at + 1)).toString();
        try { AutomationShareCodec.parse(damaged); fail("damaged"); }
        catch (IllegalArgumentException e) { assertFalse(e.getMessage().isEmpty()); }
    }

    @Test public void geofenceEntersOnceAfterDebounceAndCooldown() {
        // Points one degree apart at the equator lie about 111195 m apart, checked to within 1 m.
        assertEquals(111195, GeoRules.haversineDistance(0, 0, 1, 0), 1);
        GeoRules.GeoTrigger enter = new GeoRules.GeoTrigger();
        long t = 100_000;
        // The first argument swings between 1000 and 50 against 200, which these assertions treat
        // as outside and inside the fence.
        assertFalse(enter.onSample(1000, 10, t, t, 200, true, 60_000));
        // Five seconds of steady outside samples only set the starting state, so nothing fires.
        assertFalse("the first settled state only initializes", enter.onSample(1000, 10, t + 5000, t + 5000, 200, true, 60_000));
        assertFalse(enter.onSample(50, 10, t + 6000, t + 6000, 200, true, 60_000));
        assertFalse("not debounced yet", enter.onSample(50, 10, t + 8000, t + 8000, 200, true, 60_000));
        // Five seconds after the first inside sample at t+6000, the entry is confirmed and fires.
        assertTrue(enter.onSample(50, 10, t + 11_000, t + 11_000, 200, true, 60_000));
        enter.onSample(1000, 10, t + 12_000, t + 12_000, 200, true, 60_000);
        enter.onSample(1000, 10, t + 17_000, t + 17_000, 200, true, 60_000);
        enter.onSample(50, 10, t + 18_000, t + 18_000, 200, true, 60_000);
        // The re-entry at t+18000 has held five seconds, but only 12 s have passed since the fire
        // at t+11000, inside the 60000 ms cooldown.
        assertFalse("inside the cooldown", enter.onSample(50, 10, t + 23_000, t + 23_000, 200, true, 60_000));
        // A second argument of 500 marks the fix as inaccurate, so the sample is dropped.
        assertFalse("an inaccurate fix is dropped", enter.onSample(50, 500, t + 24_000, t + 24_000, 200, true, 60_000));
    }

    @Test public void shareQrCodeDecodesBack() throws Exception {
        // decodeMatrix is private, so reflection opens it; the null receiver passed to invoke
        // requires it to be static.
        java.lang.reflect.Method read = QrCodeDecoder.class.getDeclaredMethod("decodeMatrix", boolean[][].class, int.class);
        read.setAccessible(true);
        // A short ASCII text and a long text repeating multi-byte characters 40 times check that
        // decoding works for both sizes.
        for (String text : new String[]{"SX1.short", "jiplus://share/v1/" + "吉+功能分享".repeat(40)}) {
            QrCodeEncoder code = QrCodeEncoder.encodeText(text);
            boolean[][] matrix = new boolean[code.size][code.size];
            // The matrix is indexed row first, [y][x], while isDark takes x then y.
            for (int y = 0; y < code.size; y++) for (int x = 0; x < code.size; x++) matrix[y][x] = code.isDark(x, y);
            assertEquals(text, read.invoke(null, matrix, code.version));
        }
    }

    // ---- from the program's start ----

    private Activity activity;

    /** The visible view showing exactly this text, newest dialog first, waited for up to 5 s. */
    private View await(String text) throws Exception {
        return Views.await(activity, text);
    }

    private void click(String text) throws Exception {
        Views.clickShown(activity, text);
    }

    /**
     * Places the text on the system clipboard, then presses the paste button, the read-clipboard
     * button and the detect-and-preview button in turn.
     */
    private void pasteOnTheAutomationPage(String text) throws Exception {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("rule", text));
        click("粘贴 EVCC JSON");
        click("粘贴剪贴板内容");
        click("自动识别并预览");
    }

    @Test public void pastedShareCodeAndEvccRuleLandInTheStore() throws Exception {
        activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        ((MainActivity) activity).showPage("automation");
        AutomationStore store = new AutomationStore(activity);
        // An EVCC rule copied from EVCC: its two properties are checked against the car's service.
        pasteOnTheAutomationPage("{\"name\":\"双闪开雾灯\",\"triggers\":[{\"type\":\"PROPERTY_EQUALS\",\"propertyId\":289410579,"
                + "\"targetValue\":\"1\"}],\"conditions\":[],\"actions\":[{\"type\":\"SET_PROPERTY\",\"propertyId\":289410578,\"value\":\"1\"}]}");
        click("添加 1 条到我的自动执行");
        // The EVCC rule is the first saved rule: its target id is the trigger's propertyId, and it
        // is stored disabled.
        AutomationStore.Rule evccRule = store.loadRules().get(0);
        assertEquals("双闪开雾灯", evccRule.name);
        assertEquals(289410579L, evccRule.target.id);
        assertFalse(evccRule.enabled);
        // A friend's JA1 share code opens its preview, then the editor, and is saved paused.
        AutomationStore.Rule shared = new AutomationStore.Rule();
        shared.name = "早安播报";
        shared.type = "daily";
        shared.time = "07:30";
        shared.actions.add("automation-say:早上好");
        pasteOnTheAutomationPage(AutomationShareCodec.buildShare(shared, new FunctionCatalog(activity), store, null));
        click("按本车匹配并继续");
        click("保存并暂停");
        // The share import follows the EVCC rule, at index 1; its name, time and actions survive
        // the clipboard, preview and editor.
        AutomationStore.Rule imported = store.loadRules().get(1);
        assertEquals("早安播报", imported.name);
        assertEquals("07:30", imported.time);
        assertEquals("[automation-say:早上好]", imported.actions.toString());
    }

    /** A friend's 音量加 function for the Lynk 08, as a share carries it. */
    static FunctionCatalog.Binding friendFunction() {
        FunctionCatalog.Binding function = AccountStore.buildRule("fn_friend", "SIDANDE_BLUE_FULL");
        function.action = "VOLUME_UP";
        function.title = "音量加";
        // Ties the binding to the same car model that the test applies before importing.
        function.vehicleProfileId = CarModels.LYNK_08.id;
        return function;
    }

    @Test public void friendShortCodeFromTheCloudAddsTheSharedFunction() throws Exception {
        activity = Start.launch();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        FunctionCatalog.Binding function = friendFunction();
        // try-with-resources closes the cloud object before the catalog is read back.
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.point(activity);
            // The code is stored as AB2CD3EF4G but typed as ab2c-d3ef 4g, so the import must drop
            // the hyphen and space and fold the case; the single request to the get endpoint shows
            // that one lookup is enough.
            cloud.putShare("AB2CD3EF4G", ShareChecker.buildShareText(function, CarModels.getCurrent(), ""));
            ((MainActivity) activity).showPage("plaza");
            click("导入分享");
            Views.find(await("读取并预览").getRootView(), EditText.class).setText("ab2c-d3ef 4g");
            click("读取并预览");
            click("确认新增");
            assertEquals(1, cloud.requests("/api/function-shares/get").size());
        }
        List<FunctionCatalog.Binding> saved = new FunctionCatalog(activity).allBindings();
        // Exactly one binding saved means the import added only the shared function.
        assertEquals(1, saved.size());
        assertEquals("音量加", saved.get(0).title);
        assertEquals("VOLUME_UP", saved.get(0).action);
    }
}
