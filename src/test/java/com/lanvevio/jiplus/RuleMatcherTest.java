/*
 * Two halves. The first drives ConditionRuleMatcher directly through a Host whose clock tests move
 * by hand and whose hold checks read the last value fed in. The second starts the whole app:
 * start() launches it, binds the EVCC service to get EvccStandIn and selects the car model, and
 * passGate rebuilds the RuleEngine with a host that authorizes. Those tests save rules to
 * AutomationStore, cause changes through EVCC writes, boot broadcasts, BLE presses, GPS fixes or
 * direct runs, and then read the car values from EVCC and the outcome from AutomationHistory.
 * start must come before passGate, because passGate replaces the engine of the service that start
 * fetched.
 */
package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import com.valrivex.evcc.EvccStandIn;
import com.valrivex.evcc.evccapi.EvccApiContract;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccWriteRequest;
import com.valrivex.evcc.evccapi.IEvccApiCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The rule engine's trigger rules (operators, hold times, cooldowns, boot and interval), then the
 * engine from the program's start: car property changes, boot, interval, nested rules, geofences
 * and the cruise-lamp setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
public class RuleMatcherTest {
    /**
     * The one property key that every matcher rule and snapshot in the first half uses.
     */
    private static final String P = "VHAL/1/0";

    /** A host with a hand-driven clock that answers hold checks from the last value it was given. */
    private static final class Host implements ConditionRuleMatcher.RuleHost {
        /**
         * The clock starts at 1000 ms and moves only when a test adds to it.
         */
        long now = 1000;
        final List<String> fired = new ArrayList<>();
        final Set<String> claims = new HashSet<>();
        ConditionRuleMatcher.PropertySnapshot current;

        @Override public long now() { return now; }
        @Override public boolean isActive(String ruleId) { return true; }
        /**
         * Set.add returns false for a repeated rule and cycle key, so each pair is claimed once.
         * This is what turns a second triggerBoot("k1") into no firing.
         */
        @Override public boolean tryClaim(String ruleId, String cycleKey) { return claims.add(ruleId + "|" + cycleKey); }
        /**
         * Answers synchronously with current, so a hold check sees whatever value the test stored
         * last, even without a snapshot.
         */
        @Override public void query(String property, ConditionRuleMatcher.SnapshotListener listener) { listener.onResult(current); }
        @Override public void emit(String ruleId) { fired.add(ruleId); }
        @Override public void setStatus(String ruleId, String status) { }
    }

    private static ConditionRuleMatcher.PropertySnapshot value(String v, long version) {
        // Raw and display text are both v, with status AVAILABLE and the given version.
        return new ConditionRuleMatcher.PropertySnapshot(v, v, "AVAILABLE", true, version);
    }

    private static void feed(ConditionRuleMatcher m, Host h, String v) {
        // current is updated before the snapshot, so a later hold check reads the same value that
        // the event carried.
        h.current = value(v, 1);
        m.onSnapshot(P, h.current, "VALUE_CHANGED");
    }

    @Test public void operatorsCompareNumbersTextAndStatus() {
        ConditionRuleMatcher.PropertySnapshot s = value("21.5", 1);
        assertTrue(ConditionRuleMatcher.evaluate(s, "gt", "21", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(s, "lt", "21", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(s, "between", "20", "21.5", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(s, "between", "22", "30", false, ""));
        // "1.0" equals "1" as numbers. "Open" equals "open" as text regardless of case, but text
        // never satisfies the numeric gt.
        assertTrue(ConditionRuleMatcher.evaluate(value("1.0", 1), "eq", "1", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(value("Open", 1), "eq", "open", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(value("Open", 1), "gt", "1", "", false, ""));
        assertTrue(ConditionRuleMatcher.evaluate(value("P-gear", 1), "contains", "gear", "", false, ""));
        // With an empty raw value, the number comes from the display "1,234.5 kWh": 1234.5 >=
        // 1234. The rule passes when the expected unit matches "kWh" regardless of case and fails
        // for "km".
        ConditionRuleMatcher.PropertySnapshot withUnit = new ConditionRuleMatcher.PropertySnapshot("", "1,234.5 kWh", "AVAILABLE", true, 1);
        assertTrue(ConditionRuleMatcher.evaluate(withUnit, "gte", "1234", "", true, "KWh"));
        assertFalse(ConditionRuleMatcher.evaluate(withUnit, "gte", "1234", "", true, "km"));
        // An UNAVAILABLE snapshot matches only status_eq; a value comparison such as eq 0 fails.
        ConditionRuleMatcher.PropertySnapshot off = new ConditionRuleMatcher.PropertySnapshot("", "", "UNAVAILABLE", true, 1);
        assertTrue(ConditionRuleMatcher.evaluate(off, "status_eq", "UNAVAILABLE", "", false, ""));
        assertFalse(ConditionRuleMatcher.evaluate(off, "eq", "0", "", false, ""));
    }

    @Test public void equalsRuleFiresOnEnteringAndRespectsCooldown() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        // The last three numbers are a hold of 0, a cooldown of 60 s and an interval of 0, in the
        // same positions the hold and interval tests use.
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("r", "equals", P, "gt", "80", "", false, "", "", 0, 60000, 0)));
        // An INITIAL snapshot of 10 sets the baseline without firing.
        m.onSnapshot(P, value("10", 1), "INITIAL");
        feed(m, h, "90");
        assertEquals(Arrays.asList("r"), h.fired);
        feed(m, h, "95");
        assertEquals("still inside: no second firing", 1, h.fired.size());
        feed(m, h, "10");
        // The first firing is at 1000 ms. Re-entering at 31000 ms is 30 s into the 60 s cooldown
        // and is blocked. Re-entering at 62000 ms is 61 s after the first firing, so it fires
        // again.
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
        // The value is entered at 1000 ms. A tick at 5000 ms (4 s held) does not fire; a tick at
        // 6000 ms reaches the 5 s hold and fires.
        h.now += 4000;
        m.tick("", "");
        assertTrue("hold not over yet", h.fired.isEmpty());
        h.now += 1000;
        m.tick("", "");
        assertEquals(Arrays.asList("hold"), h.fired);

        feed(m, h, "0");
        feed(m, h, "1");
        // The value leaves the condition only through the host's query, with no snapshot. The hold
        // check at expiry then reads 0 and drops the firing.
        h.current = value("0", 1);
        h.now += 5000;
        m.tick("", "");
        assertEquals("left the condition during the hold", 1, h.fired.size());
    }

    @Test public void aHoldParkedWhileCoolingDownStartsOnceTheCooldownEnds() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        m.reload(Arrays.asList(new ConditionRuleMatcher.Rule("hold", "equals", P, "eq", "1", "", false, "", "", 5000, 60000, 0)));
        m.onSnapshot(P, value("0", 1), "INITIAL");
        feed(m, h, "1");
        h.now += 5000;
        m.tick("", "");
        assertEquals(1, h.fired.size());
        // After the firing at 6000 ms, a new INITIAL with version 2 is still inside the condition,
        // during a cooldown that lasts until 66000 ms. The hold cannot start until a tick at 67000
        // ms, and the tick at 72000 ms completes it.
        h.current = value("1", 2);
        m.onSnapshot(P, h.current, "INITIAL");
        h.now += 1000;
        m.tick("", "");
        h.now += 60000;
        m.tick("", "");
        h.now += 5000;
        m.tick("", "");
        assertEquals("the parked hold ran after the cooldown", 2, h.fired.size());
    }

    @Test public void changedRuleNeedsARealChangeAndItsFromValue() {
        Host h = new Host();
        ConditionRuleMatcher m = new ConditionRuleMatcher(h);
        // The extended constructor adds the from value P and the to value D. Only a real change
        // from P to D fires, so R is ignored and a repeated D is dropped.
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
        // The interval is 10 s from the reload at 1000 ms. At 10000 ms nothing fires; at 11000 ms
        // the interval rule fires after the boot rule.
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

    // ---- the engine from the program's start ----

    private static final long HAZARD = 289410579L, FOG = 289410578L, FAN = 356517120L, CABIN_TEMPERATURE = 358614274L;
    private Application app;
    private Activity activity;
    private KnobService service;
    /**
     * Set only by the bind callback in start(), once the main looper has delivered the connection.
     */
    private EvccStandIn evcc;
    private AutomationStore store;

    /** The program's start, with the EVCC stand-in the app bound and lynk-08 selected. */
    private void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Start.launch();
        app.bindService(new Intent(EvccApiContract.ACTION_BIND).setPackage(EvccApiContract.EVCC_PACKAGE), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { evcc = (EvccStandIn) binder; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        // The service connection and the app's startup work arrive only when the main looper runs,
        // so evcc and the service are read after this idle.
        ShadowLooper.idleMainLooper();
        service = (KnobService) Start.SERVICES.get(KnobService.class.getName()).get();
        CarModels.applyCurrent(CarModels.LYNK_08, true);
        store = new AutomationStore(app);
    }

    /**
     * Behind the licence gate: the service's engine asks its host whether the app is licensed,
     * which no run is. The engine is built again on the service's own parts with a host that
     * passes that one check and hands each firing to the service as the service's host does.
     */
    private void passGate() {
        passGate(service);
    }

    static void passGate(KnobService service) {
        // The old engine is shut down first, so it does not keep reacting beside the new one. The
        // new engine sends each firing to service.runAutomatic with its generation.
        service.carBridge.shutdown();
        service.carBridge = new RuleEngine(service, service.mainHandler, service.commandExecutor, new RuleEngine.RuleHost() {
            @Override public void log(String status) { }
            @Override public void runRule(AutomationStore.Rule rule, long generation) { service.runAutomatic(rule, generation); }
            @Override public FunctionCatalog.Binding findBinding(String key) { return service.functionCatalog.findBinding(key); }
            @Override public boolean isLimitedModeAllowed() { return true; }
            @Override public boolean isAuthorized() { return true; }
        });
    }

    private static AutomationStore.PropertyRef car(long id, int area, String name) throws Exception {
        // A VHAL property reference of type INT32 for the given id and area.
        return AutomationStore.PropertyRef.parse(new JSONObject().put("source", "VHAL").put("id", id).put("area", area)
                .put("name", name).put("dataType", "INT32"));
    }

    /** An enabled rule of lynk-08 that sets one car property. */
    private AutomationStore.Rule rule(String name, String type, long id, int area, String value) throws Exception {
        AutomationStore.Rule rule = new AutomationStore.Rule();
        rule.name = name;
        rule.type = type;
        rule.enabled = true;
        rule.vehicle = CarModels.LYNK_08.id;
        // The rule's one action sets the property to value, with the same text used for the raw
        // and the display value.
        rule.actions.add(new AutomationPropertyAction(car(id, area, "P" + id), rule.vehicle, value, value).toJson());
        return rule;
    }

    private long value(long id, int area) {
        return evcc.valueOf(id, area).longValue;
    }

    private static void idle(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // After advancing the main clock by ms, five real 10 ms sleeps each followed by a looper
        // run let background work post its results back and have them run.
        for (int i = 0; i < 5; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
    }

    @Test public void carPropertyChangeRunsTheSavedRuleOnceItsHoldTimeHasPassed() throws Exception {
        start();
        AutomationStore.Rule rule = rule("双闪开雾灯", "equals", FOG, 0, "1");
        rule.target = car(HAZARD, 0, "HAZARD_LIGHTS_SWITCH");
        rule.value = "1";
        rule.holdMs = 2000;
        store.saveRule(rule);
        idle(1000);
        // Before passGate the saved rule is only marked paused, because the engine's host reports
        // no licence.
        assertEquals("暂停：授权未就绪或正在玩法中", service.getTaskStatus(rule.ruleId));
        passGate();
        // Another client of the car's service switches the hazard lights: the first event is the
        // baseline, the second enters the condition.
        com.valrivex.evcc.evccapi.IEvccApiSession car = evcc.openSession("com.example.car", new IEvccApiCallback.Default());
        for (long hazard : new long[]{0, 1}) {
            // The first write of 0 is the baseline and the write of 1 enters the condition. After
            // the following 500 ms the hold is not over; the later 2000 ms passes it.
            car.writeProperty(new EvccWriteRequest("w" + hazard, new EvccPropertySelector(HAZARD, "VHAL", 0), EvccValue.ofLong(hazard), false));
            idle(500);
        }
        assertEquals("held for 0.5 s of 2 s", 0, value(FOG, 0));
        idle(2000);
        assertEquals(1, value(FOG, 0));
    }

    /** 常用方案 → 车辆状态变化提醒: a read-only cabin temperature is offered as the trigger; behind the gate its change runs the rule, which speaks. */
    @Test public void aReadOnlyPropertyChosenAsTheTriggerRunsTheRule() throws Exception {
        start();
        // The property is read-only ("R") on area 1, so it can only serve as a trigger.
        evcc.putProperty(CABIN_TEMPERATURE, 1, "HVAC_TEMPERATURE_CURRENT", "DOUBLE", "R", EvccValue.ofDouble(22.0));
        ((MainActivity) activity).showPage("automation");
        idle(0);
        Views.click(activity, "常用方案");
        Views.click(activity, "车辆状态变化提醒");
        Views.find(Views.windows(activity).get(0), android.widget.EditText.class).setText("HVAC_TEMPERATURE_CURRENT");
        Views.click(activity, "查询");
        // Lets the property search finish before its result row is clicked.
        idle(1000);
        Views.click(activity, "HVAC_TEMPERATURE_CURRENT");
        Views.click(activity, "继续");
        Views.click(activity, "保存并开启");
        AutomationStore.Rule rule = store.loadRules().get(0);
        passGate();
        // The host's speech engine is up; the car reports the temperature twice: a baseline, then a change.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports the speech engine as started, so the rule's speak step can synthesize.
        Shadows.shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (double temperature : new double[]{23.0, 24.5}) {
            // The first report is the baseline and the second is the change that runs the rule.
            // The rule then records the spoken message and synthesizes text ending in the change
            // wording.
            evcc.report(CABIN_TEMPERATURE, 1, EvccValue.ofDouble(temperature));
            idle(500);
        }
        assertEquals("已请求播报", new AutomationHistory(app).getMessageById(rule.ruleId));
        assertTrue(Shadows.shadowOf(speech).getLastSynthesizeToFileText().endsWith("发生变化"));
    }

    @Test public void bootAndIntervalRulesRunFromTheEngineLoop() throws Exception {
        start();
        passGate();
        store.saveRule(rule("开机开雾灯", "boot", FOG, 0, "1"));
        AutomationStore.Rule every = rule("每分钟风量", "interval", FAN, 5, "5");
        every.intervalMs = 60000;
        store.saveRule(every);
        // Sets the boot count before the boot broadcast that starts the boot rule.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1000);
        assertEquals(1, value(FOG, 0));
        // 58 s after the save the 60 s interval has not passed and the fan still reads 3. At 61 s
        // it has run once and reads 5.
        idle(57000);
        assertEquals(3, value(FAN, 5));
        idle(3000);
        assertEquals(5, value(FAN, 5));
    }

    @Test public void rulesCallingRulesRunEightDeepAndTheNinthLevelIsRefused() throws Exception {
        start();
        passGate();
        AutomationStore.Rule top = rule("层 9", "manual", FOG, 0, "1");
        store.saveRule(top);
        // Levels 8 down to 1 each call the previously saved rule. At level 1, before that rule is
        // saved, the chain is levels 2 to 9, eight rules deep, and it still sets the fog value.
        // Adding level 1 makes nine levels.
        for (int level = 8; level >= 1; level--) {
            if (level == 1) {
                service.runAutomatic(store.findRule(top.ruleId), service.carBridge.getGeneration());
                idle(1000);
                assertEquals("eight rules deep still run", 1, value(FOG, 0));
            }
            AutomationStore.Rule caller = rule("层 " + level, "manual", FOG, 0, "1");
            caller.actions.set(0, AutomationStore.AUTOMATION_PREFIX + top.ruleId);
            store.saveRule(caller);
            top = caller;
        }
        // The fog value is reset to 0, so only a run of the nine-level chain could set it again.
        // It stays 0, and the refusal is recorded under the top rule's id.
        evcc.putProperty(FOG, 0, "FOG_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0));
        service.runAutomatic(store.findRule(top.ruleId), service.carBridge.getGeneration());
        idle(1000);
        assertEquals(0, value(FOG, 0));
        assertEquals("未运行：这些规则互相调用，请移除重复引用", new AutomationHistory(app).getMessageById(top.ruleId));
    }

    @Test public void aMiButtonPressFromTheStandInRunsTheSavedButtonRule() throws Exception {
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        passGate();
        String mac = "AA:BB:CC:DD:EE:05";
        String bindKey = "42000000000000000000000000000000";
        byte[] key = DeviceNameFormatter.hexToBytes(bindKey);
        // The device is stored with the key the presses are built with, so the scan can read the
        // button's events.
        new PeripheralProtocolStore(app).saveDevice(mac, DeviceNameFormatter.BLE_BTSW1_MODEL, bindKey, false);
        AutomationStore.Rule rule = rule("按键开雾灯", AutomationStore.BLE_TRIGGER, FOG, 0, "1");
        rule.bleAddress = mac;
        rule.blePreset = DeviceNameFormatter.BLE_BTSW1_MODEL;
        store.saveRule(rule);
        // The scan runs while the add-device page looks for BLE knobs and buttons.
        ((MainActivity) activity).addDevice();
        idle(0);
        ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.choice_list)).getChildAt(0).performClick();
        idle(1000);
        KnobBleStandIn button = new KnobBleStandIn(mac, "Mi Button", 90);
        button.pressMiButton(key, 1);
        idle(1000);
        assertEquals("a double press is not this rule's click", 0, value(FOG, 0));
        // The press with argument 0 runs the rule, after the press with 1 was ignored.
        button.pressMiButton(key, 0);
        idle(1000);
        assertEquals(1, value(FOG, 0));
    }

    /** A run whose rule set changed under it (here: another rule saved) stops before its next step. */
    @Test public void aRunningRuleStopsWhenTheRuleSetChanges() throws Exception {
        start();
        passGate();
        AutomationStore.Rule slow = rule("等三秒开雾灯", "manual", FOG, 0, "1");
        // A 3 s wait comes before the fog step. Saving another rule 1 s into the run changes the
        // rule set, so after the wait the run stops instead of setting the fog value.
        slow.actions.add(0, AutomationStore.AUTOMATION_WAIT_PREFIX + "3000");
        store.saveRule(slow);
        idle(100);
        service.runAutomatic(store.findRule(slow.ruleId), service.carBridge.getGeneration());
        idle(1000);
        store.saveRule(rule("另一条", "manual", FAN, 5, "5"));
        idle(4000);
        assertEquals(0, value(FOG, 0));
        assertEquals("已停止：配置、设备或运行状态已改变", new AutomationHistory(app).getMessageById(slow.ruleId));
    }

    @Test public void geofenceRuleRunsWhenTwoFixesConfirmTheCarEnteredThePlace() throws Exception {
        // The tracker is one per process; this run's application gets its own.
        java.lang.reflect.Field tracker = LocationTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // Clearing the static instance makes the tracker be built again for this test's
        // application.
        tracker.set(null, null);
        Application context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        passGate();
        AutomationStore.Rule rule = rule("到公司开雾灯", "geo-enter", FOG, 0, "1");
        rule.target = GeoRules.createPlace("公司", 31.2304, 121.4737);
        rule.operator = "lte";
        // The place matches when the car is within 200 of it by lte. A latitude offset of 0.0001°
        // is about 11 m (inside), and 0.01° is about 1.1 km (outside).
        rule.value = "200";
        rule.cooldownMs = 60000;
        store.saveRule(rule);
        // GPS fixes about 10 s apart: two outside (1.1 km away) set the baseline, two inside enter.
        for (double latitude : new double[]{31.2404, 31.2404, 31.2305, 31.2305}) {
            // Checked before each fix, so only the fourth fix, the second inside the place, may
            // set the fog value.
            assertEquals(0, value(FOG, 0));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(121.4737);
            fix.setAccuracy(10f);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Shadows.shadowOf(locations).simulateLocation(fix);
            idle(10000);
        }
        assertEquals(1, value(FOG, 0));
        // After entering, the rule's status text names the place and says the car is inside it.
        assertEquals("公司 · 区域内", service.carBridge.getStatusTextOf(rule.ruleId));
    }

    @Test public void cruiseLampSetupSavesTheEnabledLampRuleForTheMeasuredState() throws Exception {
        // A bound lamp is stored before start, so the cruise-lamp setup finds a lamp to build the
        // rule for.
        RuntimeEnvironment.getApplication().getSharedPreferences("sidande_light", 0).edit()
                .putStringSet("bound", Collections.singleton("AA:BB:CC:DD:EE:01")).commit();
        start();
        evcc.putProperty(557842693L, 0, "VENDOR_ADAS_LongitudinalStatus_Lamp", "BYTES", "R",
                new EvccValue("BYTES_BASE64", "eAAg", null, null, null, "eAAg", "eAAg", true, "AVAILABLE", 1L));
        new ScheduleRunner((MainActivity) activity, service).startLinking();
        idle(1000);
        Views.click(activity, "保存并开启");
        idle(1000);
        List<AutomationStore.Rule> saved = store.loadRules();
        assertEquals(1, saved.size());
        assertEquals("巡航灯光 · 本车实测", saved.get(0).name);
        assertTrue(saved.get(0).enabled);
        assertEquals("changed", saved.get(0).type);
        // The saved changed-rule's first branch condition compares against ACTIVE_CODE from the
        // measured lamp state.
        assertEquals(DrivingStatusBuilder.ACTIVE_CODE, saved.get(0).branches.get(0).conditions.get(0).value);
    }
}
