package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** The rule engine's trigger rules: operators, hold times, cooldowns, boot and interval. */
public class RuleMatcherTest {
    private static final String P = "VHAL/1/0";

    /** A host with a hand-driven clock that answers hold checks from the last value it was given. */
    private static final class Host implements ConditionRuleMatcher.RuleHost {
        long now = 1000;
        final List<String> fired = new ArrayList<>();
        final Set<String> claims = new HashSet<>();
        ConditionRuleMatcher.PropertySnapshot current;

        @Override public long now() { return now; }
        @Override public boolean isActive(String ruleId) { return true; }
        @Override public boolean tryClaim(String ruleId, String cycleKey) { return claims.add(ruleId + "|" + cycleKey); }
        @Override public void query(String property, ConditionRuleMatcher.SnapshotListener listener) { listener.onResult(current); }
        @Override public void emit(String ruleId) { fired.add(ruleId); }
        @Override public void setStatus(String ruleId, String status) { }
    }

    private static ConditionRuleMatcher.PropertySnapshot value(String v, long version) {
        return new ConditionRuleMatcher.PropertySnapshot(v, v, "AVAILABLE", true, version);
    }

    private static void feed(ConditionRuleMatcher m, Host h, String v) {
        h.current = value(v, 1);
        m.onSnapshot(P, h.current, "VALUE_CHANGED");
    }

    @Test public void operatorsCompareNumbersTextAndStatus() {
        ConditionRuleMatcher.PropertySnapshot s = value("21.5", 1);
        assertTrue(ConditionRuleMatcher.evaluate(s, "gt", "21", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(s, "lt", "21", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(s, "between", "20", "21.5", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(s, "between", "22", "30", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(value("1.0", 1), "eq", "1", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(value("Open", 1), "eq", "open", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(value("Open", 1), "gt", "1", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(value("P-gear", 1), "contains", "gear", "", false, ""));
        ConditionRuleMatcher.PropertySnapshot withUnit = new ConditionRuleMatcher.PropertySnapshot("", "1,234.5 kWh", "AVAILABLE", true, 1);
        assertTrue(ConditionRuleMatcher.evaluate(withUnit, "gte", "1234", "", true, "KWh"));
        assertFalse(ConditionRuleMatcher.evaluate(withUnit, "gte", "1234", "", true, "km"));
        ConditionRuleMatcher.PropertySnapshot off = new ConditionRuleMatcher.PropertySnapshot("", "", "UNAVAILABLE", true, 1);
        assertTrue(ConditionRuleMatcher.evaluate(off, "status_eq", "UNAVAILABLE", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(off, "eq", "0", "", false, ""));
    }

    @Test public void equalsRuleFiresOnEnteringAndRespectsCooldown() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("r", "equals", P, "gt", "80", "", false, "", "", 0, 60000, 0)));
        m.onSnapshot(P, value("10", 1), "INITIAL");
        feed(m, h, "90");
        assertEquals(Arrays.asList("r"), h.fired);
        feed(m, h, "95");
        assertEquals("still inside: no second firing", 1, h.fired.size());
        feed(m, h, "10");
        h.now += 30000;
        feed(m, h, "90");
        assertEquals("inside the cooldown", 1, h.fired.size());
        feed(m, h, "10");
        h.now += 31000;
        feed(m, h, "90");
        assertEquals(2, h.fired.size());
    }

    @Test public void holdTimeFiresOnlyIfTheValueStillHolds() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("hold", "equals", P, "eq", "1", "", false, "", "", 5000, 0, 0)));
        m.onSnapshot(P, value("0", 1), "INITIAL");
        feed(m, h, "1");
        h.now += 4000;
        m.tick("", "");
        assertTrue("hold not over yet", h.fired.isEmpty());
        h.now += 1000;
        m.tick("", "");
        assertEquals(Arrays.asList("hold"), h.fired);

        feed(m, h, "0");
        feed(m, h, "1");
        h.current = value("0", 1);
        h.now += 5000;
        m.tick("", "");
        assertEquals("left the condition during the hold", 1, h.fired.size());
    }

    @Test public void changedRuleNeedsARealChangeAndItsFromValue() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("c", "changed", P, "eq", "", "", false, "", "", 0, 0, 0, "P", "D", false)));
        m.onSnapshot(P, value("P", 1), "INITIAL");
        assertTrue("a baseline is not a change", h.fired.isEmpty());
        feed(m, h, "R");
        assertTrue("to value must be D", h.fired.isEmpty());
        feed(m, h, "P");
        feed(m, h, "D");
        assertEquals(Arrays.asList("c"), h.fired);
        feed(m, h, "D");
        assertEquals("a repeated event is dropped", 1, h.fired.size());
    }

    @Test public void bootFiresOncePerBootAndIntervalWaitsAFullInterval() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("b", "boot", "", "", "", 0, 0, 0),
                new ConditionRuleMatcher.Rule("i", "interval", "", "", "", 0, 0, 10000)));
        m.triggerBoot("k1");
        m.triggerBoot("k1");
        assertEquals(Arrays.asList("b"), h.fired);
        h.now += 9000;
        m.tick("", "");
        assertEquals(1, h.fired.size());
        h.now += 1000;
        m.tick("", "");
        assertEquals(Arrays.asList("b", "i"), h.fired);
    }
}
