/*
 * Runs EvccClient, and the MediaVolumeService and VolumeGroupController built on it, against an
 * EvccStandIn installed on the Robolectric application. setUp seeds six properties and volume
 * group 3, then builds the client. Each test that needs a session calls connect, which starts the
 * client and waits for it to report a connection, and tearDown releases the client and drains the
 * main looper. Results come back through callbacks, so they are held in AtomicReferences or lists
 * and polled with await until they appear. Error texts from the status callback collect in
 * statuses, which the refusal tests search for their messages.
 */
package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.valrivex.evcc.EvccStandIn;
import com.valrivex.evcc.evccapi.EvccApiContract;
import com.valrivex.evcc.evccapi.EvccOperationResult;
import com.valrivex.evcc.evccapi.EvccPropertyRecord;
import com.valrivex.evcc.evccapi.EvccPropertySelector;
import com.valrivex.evcc.evccapi.EvccShellRequest;
import com.valrivex.evcc.evccapi.EvccShellResult;
import com.valrivex.evcc.evccapi.EvccValue;
import com.valrivex.evcc.evccapi.EvccVariableRecord;
import com.valrivex.evcc.evccapi.EvccVariableWriteRequest;
import com.valrivex.evcc.evccapi.EvccVolumeGroupState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The EVCC client against the EVCC stand-in: connection, reads, writes, events, shell, the
 * vehicle functions it writes for CarFeatureController, volume groups, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class EvccClientTest {
    // Property ids as CarFeatureController names them.
    private static final int HVAC_POWER = 354419984;
    /**
     * Each id here is seeded in setUp with the area that the test later passes for it.
     */
    private static final int HVAC_FAN = 356517120;
    private static final int HVAC_TEMP = 358614275;
    private static final int HAZARD = 289410579;
    private static final int FOG_LIGHTS = 289410578;
    private static final int DRIVE_MODE = 557871372;

    private Application app;
    private EvccStandIn evcc;
    private EvccClient client;
    /**
     * Error text from each status callback, kept in arrival order.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each property is seeded with id, area, name, type, access and start value. Volume group
        // 3 is added too; later checks read 10 as its level and treat 40 as out of range.
        evcc = EvccStandIn.install(app)
                .putProperty(HVAC_TEMP, 1, "HVAC_TEMPERATURE_SET", "DOUBLE", "RW", EvccValue.ofDouble(22.0))
                .putProperty(HVAC_FAN, 5, "HVAC_FAN_SPEED", "INT32", "RW", EvccValue.ofLong(8))
                .putProperty(HVAC_POWER, 5, "HVAC_POWER_ON", "BOOLEAN", "RW", EvccValue.ofBoolean(false))
                .putProperty(HAZARD, 0, "HAZARD_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0))
                .putProperty(FOG_LIGHTS, 0, "FOG_LIGHTS_SWITCH", "INT32", "RW", EvccValue.ofLong(0))
                .putProperty(DRIVE_MODE, 0, "DM_FUNC_DRIVE_MODE_SELECT", "INT32", "RW", EvccValue.ofLong(1))
                .putVolumeGroup(3, 10, 0, 39);
        // The message callback is ignored, and the status callback keeps only the error text.
        client = new EvccClient(app, message -> { }, (status, error) -> statuses.add(error));
    }

    @After
    public void tearDown() {
        // After release, whatever is queued on the main looper is run so it does not carry into
        // the next test.
        client.release();
        ShadowLooper.idleMainLooper();
    }

    private void connect() {
        client.start();
        // Connecting happens through callbacks, so the helper polls until isConnected holds.
        await("session", client::isConnected);
    }

    private EvccPropertyRecord read(int id, int area) {
        // await polls until a non-null record is set; a callback with an error and a null record
        // keeps it waiting.
        AtomicReference<EvccPropertyRecord> out = new AtomicReference<>();
        client.readProperty(id, area, (record, error) -> out.set(record));
        await("read " + id, () -> out.get() != null);
        return out.get();
    }

    @Test
    public void connectsReadsWritesAndReceivesPropertyEvents() {
        connect();
        assertEquals("standin-1", client.session().sessionId);
        // No grant call was made, so all permissions are held; incompletePermissionsAreReported
        // covers the other case.
        assertTrue(client.hasAllPermissions());
        assertTrue(client.canRead(new EvccPropertySelector(HVAC_TEMP, "AUTO", 1)));
        assertEquals("EVCC 已连接", client.statusText());

        List<EvccPropertyRecord> events = new ArrayList<>();
        // The listener is set before any write so that the first property event is not missed.
        client.setOutputListener((record, sequence, name) -> events.add(record));
        AtomicReference<EvccOperationResult> subscribed = new AtomicReference<>();
        client.subscribe(Collections.singletonList(new EvccPropertySelector(HVAC_TEMP, "AUTO", 1)),
                (result, error) -> subscribed.set(result));
        await("subscribe", () -> subscribed.get() != null);

        // HVAC_TEMP_UP: one step of 0.5 within 16..32, as CarFeatureController asks.
        assertTrue(client.adjustProperty(HVAC_TEMP, 1, "空调温度", "temperature", 1, "", 0.5, 16.0, 32.0));
        // From 22.0, one step of 0.5 gives 22.5. It arrives as a property event carrying the raw
        // text, and a fresh read confirms the stored double.
        await("property event", () -> !events.isEmpty());
        assertEquals("22.5", events.get(0).value.rawValue);
        assertEquals(22.5, read(HVAC_TEMP, 1).value.doubleValue, 0.0);
    }

    @Test
    public void writesReadsAndHearsVariables() {
        connect();
        List<EvccVariableRecord> events = new ArrayList<>();
        // Variable events come through the event listener, while property events use the output
        // listener.
        client.setEventListener((record, sequence, name) -> events.add(record));
        AtomicReference<EvccOperationResult> subscribed = new AtomicReference<>();
        // Reading the config for cabin.mode sets up the variable subscription, so the later write
        // raises an event.
        client.readConfigs(Collections.singletonList("cabin.mode"), (result, error) -> subscribed.set(result));
        await("variable subscription", () -> subscribed.get() != null);

        AtomicReference<EvccOperationResult> written = new AtomicReference<>();
        // Writes 2 to cabin.mode under request id w1. The wait is on the event, after which the
        // write result is expected to report success.
        client.writeVariable(new EvccVariableWriteRequest("w1", "cabin.mode", EvccValue.ofLong(2), false),
                (result, error) -> written.set(result));
        await("variable event", () -> !events.isEmpty());
        assertTrue(written.get().isSuccess());

        AtomicReference<EvccVariableRecord> read = new AtomicReference<>();
        // A separate read returns the stored value as raw text.
        client.readVariable("cabin.mode", (record, error) -> read.set(record));
        await("variable read", () -> read.get() != null);
        assertEquals("2", read.get().value.rawValue);
    }

    @Test
    public void runsShellRequestsWithShell() throws Exception {
        connect();
        List<EvccShellResult> done = new ArrayList<>();
        // Shell completions arrive through the flag listener, apart from runShell's own callback.
        client.setFlagListener(done::add);
        AtomicReference<EvccOperationResult> accepted = new AtomicReference<>();
        // The command prints hello and exits with 3, so both the output and a non-zero exit code
        // must come back within the 5000 ms limit.
        client.runShell(new EvccShellRequest("s1", "echo hello; exit 3", 5000L, false),
                (result, error) -> accepted.set(result));
        await("shell result", () -> !done.isEmpty());
        // runShell's callback only reports acceptance; the output and exit code come later through
        // the flag listener.
        assertEquals(EvccApiContract.ACCEPTED, accepted.get().status);
        assertEquals("hello\n", done.get(0).stdout);
        assertEquals(3, done.get(0).exitCode);

        // The waiting form that CarTaskRunner uses, from a worker thread.
        AtomicReference<Object> waited = new AtomicReference<>();
        // executeShellAndWait blocks, so it runs on its own thread while the test thread polls.
        // The thread stores either the result or the exception.
        Thread worker = new Thread(() -> {
            // try-with-resources closes the shell session even when the call throws.
            try (EvccClient.EvccSession session = client.openShellSession("test")) {
                waited.set(session.executeShellAndWait("id -u >/dev/null; echo ok", false, () -> { }, line -> { }));
            } catch (Exception e) {
                waited.set(e);
            }
        });
        worker.start();
        await("waited shell", () -> waited.get() != null);
        // If an exception was stored instead of a result, the cast fails and so does the test.
        assertEquals("ok", ((EvccShellResult) waited.get()).stdout.trim());
    }

    @Test
    public void refusedSessionShowsTheAuthorisationHint() {
        // With sessions refused, start must report a hint naming the 14 permissions, and a later
        // read is answered with the same hint.
        evcc.refuseSessions(true);
        client.start();
        await("refusal", () -> statuses.stream().anyMatch(s -> s.contains("14 项权限")));
        assertFalse(client.isReady());
        AtomicReference<String> error = new AtomicReference<>();
        client.readSelector(new EvccPropertySelector(HVAC_TEMP, "AUTO", 1), (record, e) -> error.set(e));
        await("refused read", () -> error.get() != null);
        assertTrue(error.get().contains("14 项权限"));
    }

    @Test
    public void revokedSessionIsDropped() {
        connect();
        // A token created while the session is live must turn invalid once that session closes.
        EvccClient.ReadToken token = client.new ReadToken();
        // A close from the service side with PERMISSION_DENIED must reach the status callback as a
        // session close carrying that reason.
        evcc.closeSessions("PERMISSION_DENIED");
        await("closed", () -> statuses.stream().anyMatch(s -> s.startsWith("会话关闭: PERMISSION_DENIED")));
        assertFalse(client.isReady());
        assertFalse(token.isValid());
    }

    @Test
    public void missingServiceShowsItsMessage() {
        // Both the bind action and the package are removed, so neither binding nor a package
        // lookup can find EVCC.
        Shadows.shadowOf(app).declareActionUnbindable(EvccApiContract.ACTION_BIND);
        Shadows.shadowOf(app.getPackageManager()).deletePackage(EvccApiContract.EVCC_PACKAGE);
        client.start();
        await("missing", () -> statuses.contains("未安装 EVCC，请先安装并授权后重新执行指令"));
        assertFalse(client.isReady());
    }

    @Test
    public void incompletePermissionsAreReported() {
        // Only two permissions are granted; with 14 in all, the status text reports 12 missing.
        evcc.grant("property.read", "property.write");
        connect();
        assertFalse(client.hasAllPermissions());
        assertTrue(client.statusText().contains("缺少 12 项"));
        // With write false, the volume permission check still returns an error text because no
        // volume permission was granted.
        assertNotNull(client.snapshotVolumeSession().checkVolumePermission(false));
    }

    @Test
    public void vehicleFunctionsReachTheirProperties() {
        connect();
        // HVAC_FAN_UP twice from 8 stays inside 0..9.
        assertTrue(client.adjustProperty(HVAC_FAN, 5, "空调档位", "fan", 2, "", 1.0, 0.0, 9.0));
        await("fan", () -> evcc.valueOf(HVAC_FAN, 5).longValue == 9L);
        // HVAC_POWER, HAZARD and FOG toggle.
        assertTrue(client.toggleProperty(HVAC_POWER, 5, "空调电源", "toggle", 0));
        assertTrue(client.toggleProperty(HAZARD, 0, "双闪", "toggle", 0));
        assertTrue(client.toggleProperty(FOG_LIGHTS, 0, "雾灯", "toggle", 0));
        // The results are polled from EvccStandIn until each write has landed.
        await("power", () -> Boolean.TRUE.equals(evcc.valueOf(HVAC_POWER, 5).booleanValue));
        await("hazard", () -> evcc.valueOf(HAZARD, 0).longValue == 1L);
        await("fog", () -> evcc.valueOf(FOG_LIGHTS, 0).longValue == 1L);
        // Drive mode steps through its option mapping and wraps.
        FunctionCatalog.Binding drive = new FunctionCatalog.Binding("d", "驾驶模式", "DRIVE_MODE", DRIVE_MODE, 0, "AUTO");
        List<String> results = new ArrayList<>();
        // The mapping lists the option values 1, 2 and 3. A step of +1 from the current 1 gives 2,
        // and the result callback reports the label with the new value.
        assertTrue(client.writeActionWithResult(drive, "option", 1, "", 1.0, null, null, "mapping", "",
                "1=经济;2=舒适;3=运动", (status, error) -> results.add(error == null ? status : error)));
        await("drive mode", () -> evcc.valueOf(DRIVE_MODE, 0).longValue == 2L);
        await("drive result", () -> !results.isEmpty());
        // The status text is the binding label, an arrow and the written value.
        assertEquals("驾驶模式 → 2", results.get(0));
    }

    @Test
    public void mediaVolumeReadsAndSelectsEvccGroups() {
        connect();
        // The service uses the connected client as its EVCC backend.
        MediaVolumeService volume = new MediaVolumeService(app, message -> { }, client);
        AtomicReference<MediaVolumeService.GroupsSnapshot> groups = new AtomicReference<>();
        volume.fetchVolumeGroups((snapshot, error) -> groups.set(snapshot));
        await("groups", () -> groups.get() != null);
        // The only seeded group is 3, at level 10.
        EvccVolumeGroupState group = groups.get().groups.get(0);
        assertEquals(3, group.groupId);
        // Choosing a group needs the licence: the gate refuses it. The run goes on behind the gate
        // with the choice stored as selectGroup stores it.
        assertEquals("吉+ 授权不可用", volume.selectGroup(groups.get(), 0));
        // The key and the value format must match what MediaVolumeService reads back, because
        // isEvccMode and getStoredGroupId below read this entry.
        app.getSharedPreferences("settings_ui", Context.MODE_PRIVATE).edit()
                .putString("media_volume." + CarModels.getCurrent().id, "evcc:3:run").commit();
        assertTrue(volume.isEvccMode());
        assertEquals(3, volume.getStoredGroupId());

        AtomicReference<String> level = new AtomicReference<>();
        ShadowLooper.idleMainLooper(600L, java.util.concurrent.TimeUnit.MILLISECONDS);
        volume.readVolume(true, (value, error) -> level.set(value));
        await("volume read", () -> level.get() != null);
        // The read returns the group's current level as text, the 10 seeded in setUp.
        assertEquals("10", level.get());

        // A volume write needs the licence too, and is refused before EVCC is asked.
        AtomicReference<String> refused = new AtomicReference<>();
        volume.setVolume(null, 2, () -> true, (status, error) -> refused.set(error));
        await("volume refusal", () -> refused.get() != null);
        assertEquals("吉+ 授权不可用", refused.get());
        // The group is still at 10, so nothing was written.
        assertEquals(10, evcc.volumeOf(3));
        volume.release();
    }

    @Test
    public void volumeGroupControllerSetsTheSelectedGroup() throws Exception {
        connect();
        EvccClient.CarSessionProvider provider = client.snapshotVolumeSession();
        // Each call adds 1000 ms before returning, so the first reading is 11 000 and every later
        // one is higher.
        VolumeGroupController controller = new VolumeGroupController(new VolumeGroupController.Clock() {
            long now = 10_000L;

            @Override
            public long currentTime() {
                return now += 1000L;
            }
        });
        VolumeGroupController.VolumeBackend backend = backendOf(provider);
        // The session version is fetched fresh for each call.
        controller.setVolume(backend, 3, 25, controller.getSessionVersion());
        assertEquals(25, evcc.volumeOf(3));
        // From 25, an adjustment of -5 leaves 20.
        controller.adjustVolume(backend, 3, -5, controller.getSessionVersion());
        assertEquals(20, evcc.volumeOf(3));
        try {
            // 40 lies outside the group range of 0 to 39, so the controller throws instead of
            // writing.
            controller.setVolume(backend, 3, 40, controller.getSessionVersion());
            fail("out of range");
        } catch (VolumeGroupController.VolumeException expected) {
            assertTrue(expected.getMessage().startsWith("目标音量超出本车范围"));
        }
    }

    /** The volume API of an EVCC session, as MediaVolumeService's session hands it on once its licence check has passed. */
    static VolumeGroupController.VolumeBackend backendOf(EvccClient.CarSessionProvider provider) {
        // Each method asks the provider again, and every volume call creates a new volume API from
        // it.
        return new VolumeGroupController.VolumeBackend() {
            @Override public String getSessionId() { return provider.getSessionId(); }
            @Override public boolean isStillCurrent() { return provider.isLive(); }
            @Override public String pendingError(boolean write) { return provider.checkVolumePermission(write); }
            @Override public com.valrivex.evcc.evccapi.EvccVolumeGroupsResult fetchGroupList() throws Exception { return provider.createVolumeApi().query(); }
            @Override public EvccVolumeGroupState fetchGroup(int id) throws Exception { return provider.createVolumeApi().read(id); }
            @Override public com.valrivex.evcc.evccapi.EvccVolumeWriteResult adjust2(com.valrivex.evcc.evccapi.EvccVolumeAdjustRequest r) throws Exception { return provider.createVolumeApi().adjust(r); }
            @Override public com.valrivex.evcc.evccapi.EvccVolumeWriteResult setVolumeRequest(com.valrivex.evcc.evccapi.EvccVolumeSetRequest r) throws Exception { return provider.createVolumeApi().set(r); }
        };
    }

    @Test
    public void legacyMediaVolumeStepsTheMusicStream() {
        MediaVolumeService volume = new MediaVolumeService(app, message -> { }, client);
        // A null result means switchToLegacy reported no error.
        assertNull(volume.switchToLegacy(CarModels.getCurrent().id));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at 4, so a step of 3 should bring it to 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        AtomicReference<String> result = new AtomicReference<>("pending");
        volume.setVolume(null, 3, () -> true, (status, error) -> result.set(error));
        // The result starts as a placeholder because a null error is the expected success value.
        await("legacy", () -> !"pending".equals(result.get()));
        assertNull(result.get());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.release();
    }

    @Test
    public void nextValueRules() {
        EvccPropertyRecord fan = new EvccPropertyRecord("", null, "VHAL", null, EvccValue.ofLong(8), "OK", "",
                Collections.emptyList());
        // From 8, three steps of 1 would be 11, which is clamped to the maximum of 9.
        assertEquals("9", EvccClient.nextValue(fan, "analog", 3, "", 1.0, 0.0, 9.0, "step", "").rawValue);
        // A toggle turns the non-zero 8 into 0.
        assertEquals("0", EvccClient.nextValue(fan, "toggle", 0, "", 1.0, null, null, "step", "").rawValue);
        // A non-empty fixed value, here 5, is written instead of a step from the current value.
        assertEquals("5", EvccClient.nextValue(fan, "analog", 0, "5", 1.0, null, null, "step", "").rawValue);
        // Unknown current value with a backward step wraps to the last option.
        assertEquals("3", EvccClient.nextValue(fan, "option", -1, "", 1.0, null, null, "mapping", "1;2;3").rawValue);
        // A record whose value is null.
        EvccPropertyRecord unreadable = new EvccPropertyRecord("", null, "VHAL", null, null, "OK", "",
                Collections.emptyList());
        try {
            EvccClient.nextValue(unreadable, "toggle", 0, "", 1.0, null, null, "step", "");
            fail("unreadable value written");
        } catch (IllegalStateException expected) {
            // nextValue refuses to produce a value when it cannot read the current one.
            assertEquals("属性当前值不可读，未写入", expected.getMessage());
        }
    }

    @Test
    public void eventsMustArriveInSequence() {
        connect();
        android.os.IBinder stranger = new android.os.Binder();
        // checkEventSequence rejects sequence 1 from a binder the client does not know.
        assertFalse(client.checkEventSequence(stranger, 1L));
        // A short string is returned whole; one Chinese character takes three UTF-8 bytes.
        assertEquals("中".length() * 3, EvccClient.truncateUtf8("中").getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        StringBuilder big = new StringBuilder();
        // 30 000 three-byte characters make 90 000 bytes, above the 64 KiB limit of 65 536. At
        // most 21 845 whole characters, or 65 535 bytes, can remain.
        for (int i = 0; i < 30000; i++) big.append('中');
        String cut = EvccClient.truncateUtf8(big.toString());
        assertTrue(cut.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 64 * 1024);
        // Every remaining char is the full character, so the cut left no partial encoding.
        assertTrue(cut.chars().allMatch(c -> c == '中'));
        // TIMEOUT maps to an error message.
        assertNotNull(EvccClient.shellErrorMessage("TIMEOUT"));
    }

    @Test
    public void callbackCallsCrossTheBinderInTheirOrder() throws Exception {
        List<String> calls = new ArrayList<>();
        // The stub records each callback it receives, in call order.
        com.valrivex.evcc.evccapi.IEvccApiCallback.Stub target = new com.valrivex.evcc.evccapi.IEvccApiCallback.Stub() {
            @Override public void onPropertyEvent(EvccPropertyRecord record, long sequence, String name) {
                calls.add("property " + record.value.rawValue + " " + sequence + " " + name);
            }
            @Override public void onVariableEvent(EvccVariableRecord record, long sequence, String name) {
                calls.add("variable " + record.name + " " + sequence);
            }
            @Override public void onSourceStateChanged(com.valrivex.evcc.evccapi.EvccSourceState state, long sequence) {
                calls.add("source " + state.source + " " + sequence);
            }
            @Override public void onResyncRequired(long expected, long arrived) { calls.add("resync " + expected + ">" + arrived); }
            @Override public void onShellCompleted(EvccShellResult result) { calls.add("shell " + result.stdout); }
            @Override public void onSessionClosed(EvccOperationResult result) { calls.add("closed " + (result == null ? "null" : result.status)); }
        };
        // A binder that is not the stub itself makes asInterface hand out the proxy.
        android.os.Binder remote = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                    throws android.os.RemoteException {
                // onTransact forwards each parcel to the stub, so every call is marshalled and
                // unmarshalled on the way through.
                return target.onTransact(code, data, reply, flags);
            }
        };
        com.valrivex.evcc.evccapi.IEvccApiCallback proxy = com.valrivex.evcc.evccapi.IEvccApiCallback.Stub.asInterface(remote);
        // Sequences 7 to 12 are sent in order; the list must hold each call once, in that order,
        // with its values intact.
        proxy.onPropertyEvent(new EvccPropertyRecord("", null, "VHAL", null, EvccValue.ofLong(3), "OK", "",
                Collections.emptyList()), 7L, "CHANGED");
        proxy.onVariableEvent(new EvccVariableRecord("v", EvccValue.ofLong(1), "OK", "", 0L, true), 8L, "CHANGED");
        proxy.onSourceStateChanged(new com.valrivex.evcc.evccapi.EvccSourceState("VHAL", "AVAILABLE", "", 1L, 0L), 9L);
        proxy.onResyncRequired(10L, 12L);
        proxy.onShellCompleted(new EvccShellResult("s", "OK", 0, "out", "", false, 1L));
        // A null result must survive the parcel round trip and arrive as null.
        proxy.onSessionClosed(null);
        assertEquals(java.util.Arrays.asList("property 3 7 CHANGED", "variable v 8", "source VHAL 9", "resync 10>12",
                "shell out", "closed null"), calls);
    }
}
