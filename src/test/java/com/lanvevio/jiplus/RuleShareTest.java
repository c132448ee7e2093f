package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Time ranges, condition checks, branch limits, the JA share code and the share QR code. */
@RunWith(RobolectricTestRunner.class)
public class RuleShareTest {
    private static JSONObject condition(String operator, String value) throws JSONException {
        JSONObject target = new JSONObject().put("source", "VHAL").put("id", 1).put("area", 0).put("name", "speed");
        return new JSONObject().put("kind", "condition").put("condition",
                new JSONObject().put("target", target).put("operator", operator).put("value", value));
    }

    private static void refused(String message, ThrowingRunnable call) {
        try { call.run(); fail(message); } catch (Exception expected) { }
    }

    private interface ThrowingRunnable { void run() throws Exception; }

    @Test public void timeRangesWrapPastMidnight() {
        assertTrue(AutomationStore.isValidTime("07:05"));
        assertFalse(AutomationStore.isValidTime("7:05"));
        assertFalse(AutomationStore.isValidTime("24:00"));
        assertTrue(AutomationStore.isInTimeRange("08:00", "07:00", "09:00"));
        assertFalse(AutomationStore.isInTimeRange("09:00", "07:00", "09:00"));
        assertTrue(AutomationStore.isInTimeRange("23:30", "22:00", "06:00"));
        assertTrue(AutomationStore.isInTimeRange("05:59", "22:00", "06:00"));
        assertFalse(AutomationStore.isInTimeRange("12:00", "22:00", "06:00"));
        assertTrue(AutomationStore.isInTimeRange("12:00", "", ""));
    }

    @Test public void invalidConditionsAreRefusedWithTheirMessage() throws Exception {
        AutomationStore.validateCondition("between", "10", "20");
        String[][] bad = {{"between", "20", "10", "最小值不能大于最大值"}, {"gt", "abc", "", "大小比较必须填写数字"},
                {"changed_within", "0", "", "变化时间窗口须为 1～3600 秒"}, {"like", "1", "", "车辆状态判断无效"}};
        for (String[] c : bad) {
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
        for (int i = 0; i < BranchRule.MAX_GROUP_DEPTH; i++) {
            deep = new JSONObject().put("kind", "group").put("logic", "AND").put("children", new JSONArray().put(deep));
        }
        JSONObject tooDeep = deep;
        refused("four levels", () -> BranchRule.parse(tooDeep));
        refused("a lone condition is no group", () -> BranchRule.parse(condition("eq", "1")).validateExecutable());
        AutomationStore.Branch branch = new AutomationStore.Branch();
        branch.fromTime = "08:00";
        branch.untilTime = "08:00";
        refused("empty time window", branch::validate);
    }

    @Test public void shareCodeRoundTripsAndRefusesADamagedCode() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.name = "早安播报";
        rule.type = "daily";
        rule.time = "07:30";
        rule.actions.add("automation-say:早上好");
        String share = AutomationShareCodec.buildShare(rule, new FunctionCatalog(app.getSharedPreferences("startx_funcs", 0)), new AutomationStore(app), null);
        assertTrue(AutomationShareCodec.isShareText(share));
        AutomationShareCodec.ParsedShare parsed = AutomationShareCodec.parse(share);
        assertEquals("早安播报", parsed.getName());
        JSONObject top = new JSONObject(share);
        String payload = top.getString("payload");
        int at = payload.length() / 2;
        String damaged = top.put("payload", payload.substring(0, at) + (payload.charAt(at) == 'A' ? 'B' : 'A') + payload.substring(at + 1)).toString();
        try { AutomationShareCodec.parse(damaged); fail("damaged"); }
        catch (IllegalArgumentException e) { assertFalse(e.getMessage().isEmpty()); }
    }

    @Test public void geofenceEntersOnceAfterDebounceAndCooldown() {
        assertEquals(111195, GeoRules.haversineDistance(0, 0, 1, 0), 1);
        GeoRules.GeoTrigger enter = new GeoRules.GeoTrigger();
        long t = 100_000;
        assertFalse(enter.onSample(1000, 10, t, t, 200, true, 60_000));
        assertFalse("the first settled state only initializes", enter.onSample(1000, 10, t + 5000, t + 5000, 200, true, 60_000));
        assertFalse(enter.onSample(50, 10, t + 6000, t + 6000, 200, true, 60_000));
        assertFalse("not debounced yet", enter.onSample(50, 10, t + 8000, t + 8000, 200, true, 60_000));
        assertTrue(enter.onSample(50, 10, t + 11_000, t + 11_000, 200, true, 60_000));
        enter.onSample(1000, 10, t + 12_000, t + 12_000, 200, true, 60_000);
        enter.onSample(1000, 10, t + 17_000, t + 17_000, 200, true, 60_000);
        enter.onSample(50, 10, t + 18_000, t + 18_000, 200, true, 60_000);
        assertFalse("inside the cooldown", enter.onSample(50, 10, t + 23_000, t + 23_000, 200, true, 60_000));
        assertFalse("an inaccurate fix is dropped", enter.onSample(50, 500, t + 24_000, t + 24_000, 200, true, 60_000));
    }

    @Test public void shareQrCodeDecodesBack() throws Exception {
        java.lang.reflect.Method read = QrCodeDecoder.class.getDeclaredMethod("decodeMatrix", boolean[][].class, int.class);
        read.setAccessible(true);
        for (String text : new String[]{"SX1.short", "jiplus://share/v1/" + "吉+功能分享".repeat(40)}) {
            QrCodeEncoder code = QrCodeEncoder.encodeText(text);
            boolean[][] matrix = new boolean[code.size][code.size];
            for (int y = 0; y < code.size; y++) for (int x = 0; x < code.size; x++) matrix[y][x] = code.isDark(x, y);
            assertEquals(text, read.invoke(null, matrix, code.version));
        }
    }
}
