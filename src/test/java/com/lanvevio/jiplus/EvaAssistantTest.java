package com.lanvevio.jiplus;

import static com.lanvevio.jiplus.Views.click;
import static com.lanvevio.jiplus.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.EditText;

import com.lanvevio.jiplus.eva.ai.CameraCapture;
import com.lanvevio.jiplus.eva.ai.CameraQueryParser;
import com.lanvevio.jiplus.eva.ai.CommandParser;
import com.lanvevio.jiplus.eva.ai.ConversationController;
import com.lanvevio.jiplus.eva.ai.Plan;
import com.lanvevio.jiplus.eva.ai.SuperAiCall;
import com.lanvevio.jiplus.eva.ai.SuperAiCatalog;
import com.lanvevio.jiplus.eva.ai.SuperAiScene;
import com.lanvevio.jiplus.eva.ai.SuperAiToolResult;
import com.lanvevio.jiplus.eva.ai.TaskCoordinator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** EVA companion assistant: the companion from the EVA panel, questions to the assistant stand-in, reply parsing, local planning, confirmation before a write, refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class})
public class EvaAssistantTest {
    // Revision 7 is the number the confirmed run must report ("run_saved_scene:s1:7:…"). Scene s1
    // (回家) is the runnable one; s2 is the disabled scene that the parser must reject.
    private final SuperAiCatalog catalog = new SuperAiCatalog(7L, Arrays.asList(
            new SuperAiScene("s1", "回家", true, "开空调并导航回家", "fp1"),
            new SuperAiScene("s2", "露营", false, "", "fp2")), 2, "");
    // Grows across every coordinator built in one test, so a check must read last() or compare
    // sizes, never the first entry.
    private final List<JSONObject> published = new ArrayList<>();
    // One entry per executeConfirmed call, shaped tool:sceneId:revision:token; an empty list
    // proves nothing ran with confirmation.
    private final List<String> confirmations = new ArrayList<>();
    // Handed back verbatim by the planner; null, the default, makes the planner give no answer.
    private String plannerAnswer;

    // Each member returns its result directly instead of suspending, so the Continuation is never
    // resumed and every call finishes inside the caller.
    private final TaskCoordinator.ToolHost tools = new TaskCoordinator.ToolHost() {
        @Override public Object readAssistantStatus(Continuation<? super SuperAiToolResult> c) {
            return new SuperAiToolResult("SUCCESS", "在线", Collections.emptyList(), null, null, Collections.emptyList());
        }
        @Override public Object loadCatalog(Continuation<? super SuperAiCatalog> c) { return catalog; }
        @Override public Object runScene(String id, long revision, String callId, Continuation<? super SuperAiToolResult> c) {
            // An unconfirmed run comes back FAILED, so a coordinator that skipped confirmation
            // would show a failure instead of adding to confirmations.
            return new SuperAiToolResult("FAILED", "未确认不应运行", Collections.emptyList(), null, null, Collections.emptyList());
        }
        @Override public Object executeConfirmed(SuperAiCall call, long revision, String callId, String confirmation, String query,
                Continuation<? super SuperAiToolResult> c) {
            confirmations.add(call.getTool() + ":" + call.getSceneId() + ":" + revision + ":" + confirmation);
            // The VERIFIED check lets the coordinator publish the task as completed.
            return new SuperAiToolResult("SUCCESS", "已运行" + call.getSceneId(), Collections.singletonList("VERIFIED"), null, null, Collections.emptyList());
        }
    };

    // Returns a fresh coordinator each call, with ids restarting at id-1; published and
    // confirmations stay shared.
    private TaskCoordinator coordinator() {
        AtomicInteger ids = new AtomicInteger();
        // The Unconfined dispatcher runs the coroutine on the calling thread, and the host never
        // suspends, so startTask and handleClick have published before they return. The clock is
        // fixed at 5000 ms.
        return new TaskCoordinator(CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), () -> 5_000L, tools,
                (String query, SuperAiCatalog sent, Continuation<? super String> c) -> plannerAnswer,
                json -> { published.add(json); return Unit.INSTANCE; }, () -> "id-" + ids.incrementAndGet());
    }

    /**
     * The companion's own port members behind its licence gate (the availability check passed): each
     * tool request is kept in requests and goes to its VehicleTools, whose result onResult sees first.
     */
    static ConversationController behindTheGate(EvaCompanionActivity companion, List<JSONObject> requests,
                                                java.util.function.Consumer<JSONObject> onResult, List<JSONObject> published) {
        // Every member forwards to the companion except isAvailable, sendRequest and reportEvent,
        // which are the three the tests observe or force.
        return new ConversationController(companion, new ConversationController.Port() {
            @Override public long now() { return companion.now(); }
            @Override public JSONObject fetchJson(String path) { return companion.fetchJson(path); }
            @Override public String answerQuery(String query) { return companion.answerQuery(query); }
            @Override public Runnable sendRequest(JSONObject payload, ConversationController.ResultListener callback) {
                // The payload is kept before VehicleTools runs, so a request is recorded even when
                // VehicleTools then refuses it.
                requests.add(payload);
                return new VehicleTools(companion).executeScene(payload, result -> {
                    // onResult sees the result before the controller's callback does.
                    onResult.accept(result);
                    callback.onResult(result);
                });
            }
            @Override public String forwardJson(String path, JSONObject payload) { return companion.forwardJson(path, payload); }
            @Override public void reportEvent(JSONObject event) { published.add(event); }
            @Override public boolean isListening() { return companion.isListening(); }
            @Override public String getLocale() { return companion.getLocale(); }
            @Override public boolean isAvailable() { return true; }
        });
    }

    // Throws on an empty list, so call it only after something has been published.
    private JSONObject last() { return published.get(published.size() - 1); }

    @Test public void repliesParseStrictlyAgainstTheCatalog() {
        // A well-formed plan naming the enabled scene s1 parses into one directly executable call.
        Plan plan = CommandParser.INSTANCE.parseReply(
                "{\"kind\":\"plan\",\"reply\":\"好的\",\"calls\":[{\"tool\":\"run_saved_scene\",\"scene_id\":\"s1\"}]}", catalog);
        assertEquals("plan", plan.getKind());
        assertEquals("s1", plan.getCalls().get(0).getSceneId());
        assertTrue(plan.getCalls().get(0).isDirectlyExecutable());
        // A disabled scene, an unknown tool, an extra key or a vehicle command outside the list all fail.
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"plan\",\"reply\":\"\",\"calls\":[{\"tool\":\"run_saved_scene\",\"scene_id\":\"s2\"}]}", catalog));
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"plan\",\"reply\":\"\",\"calls\":[{\"tool\":\"format_disk\"}]}", catalog));
        // Fails only because of the unknown key "x"; the rest of the reply is valid.
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"reply\",\"reply\":\"hi\",\"calls\":[],\"x\":1}", catalog));
        // Has no kind and asks for a vehicle command outside the catalog.
        assertNull(CommandParser.INSTANCE.parseReply("{\"reply\":\"\",\"calls\":[{\"tool\":\"control_vehicle\",\"command\":\"open_trunk\"}]}", catalog));
        SuperAiCall camera = CameraQueryParser.INSTANCE.parse("拍一张前方照片，前面有什么车");
        assertEquals("inspect_camera", camera.getTool());
        // "前方" in the query maps to the front camera.
        assertEquals("front", camera.getCamera());
        // A negated request gives no camera call at all.
        assertNull(CameraQueryParser.INSTANCE.parse("不要拍前面"));
    }

    @Test public void aSavedSceneRunsOnlyAfterConfirmationWithTheShownToken() throws Exception {
        TaskCoordinator coordinator = coordinator();
        // The first publish is a proposal carrying task_id and decision_token; nothing runs yet.
        coordinator.startTask("r1", "运行场景「回家」", 0, null);
        JSONObject proposal = last();
        assertEquals("proposal", proposal.getString("state"));
        assertTrue(confirmations.isEmpty());
        String token = proposal.getString("decision_token");
        // A click with a token other than the shown one is ignored and runs nothing.
        coordinator.handleClick(proposal.getString("task_id"), "wrong", true);
        assertTrue(confirmations.isEmpty());
        coordinator.handleClick(proposal.getString("task_id"), token, true);
        // The shown token reaches executeConfirmed together with catalog revision 7.
        assertEquals(Collections.singletonList("run_saved_scene:s1:7:" + token), confirmations);
        assertEquals("completed", last().getString("state"));
    }

    @Test public void repeatedRequestIdsAndUnusableQueriesAreDropped() {
        TaskCoordinator coordinator = coordinator();
        coordinator.startTask("r1", "运行场景「回家」", 0, null);
        // The count is taken after the first task, so only the three later calls are measured.
        int count = published.size();
        coordinator.startTask("r1", "运行场景「回家」", 0, null);   // same request id within 20 s
        coordinator.startTask("r2", "", 0, null);                   // empty query
        coordinator.startTask("r3", "a\\b", 0, null);               // escape characters
        assertEquals(count, published.size());
    }

    @Test public void aPlannerWithoutAnswerFailsWithoutRunningAnything() throws Exception {
        // With no planner answer, the task fails with the connection message instead of running
        // anything.
        plannerAnswer = null;
        coordinator().startTask("r9", "今天适合去哪儿", 0, null);
        assertEquals("failed", last().getString("state"));
        assertTrue(last().getString("answer").startsWith("SuperAI 服务连接"));
        // A reply-kind answer with no calls completes with the reply text as its answer and runs
        // no tool.
        plannerAnswer = "{\"kind\":\"reply\",\"reply\":\"去湖边走走吧\",\"calls\":[]}";
        coordinator().startTask("r10", "今天适合去哪儿", 0, null);
        assertEquals("completed", last().getString("state"));
        assertEquals("去湖边走走吧", last().getString("answer"));
        assertNotNull(last().getJSONArray("steps"));
        assertTrue(confirmations.isEmpty());
    }

    // The qualifiers and the car shadow are needed here only, for the main activity and its EVA
    // panel.
    @Test @Config(qualifiers = "w1280dp-h720dp-land", shadows = android.car.CarStandIn.class)
    public void theCompanionFromTheEvaPanelAsksTheAssistantAndRunsAFunctionOnlyAfterConfirmation() throws Exception {
        try (KeyStoreStandIn keys = new KeyStoreStandIn(); EvaAssistantStandIn assistant = new EvaAssistantStandIn()) {
            MainActivity main = (MainActivity) Start.launch();
            CarModels.applyCurrent(CarModels.LYNK_08, true);
            assistant.point(main);
            find(main.getWindow().getDecorView(), "EVA 机器人，连接与表情").performClick();
            View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // An EVA action becomes a function from the panel: long-press "点点头", then add it.
            click(panel, "动作控制");
            // A long press on the action offers to add it as a function; its scene id is checked
            // later as function:eva-….
            find(panel, "点点头").performLongClick();
            ShadowLooper.idleMainLooper();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "添加");
            click(panel, "和 EVA 聊聊 · 桌面副驾");
            // The chat entry starts the companion by intent; building the activity from that same
            // intent gives it the extras the panel set.
            Intent started = shadowOf(main).getNextStartedActivity();
            EvaCompanionActivity companion = Robolectric.buildActivity(EvaCompanionActivity.class, started).setup().get();

            // The licence gate: the companion refuses to send.
            find(companion.getWindow().getDecorView(), EditText.class).setText("今天适合去哪儿");
            click(companion.getWindow().getDecorView(), "发送");
            assertEquals("请先完成吉+授权，确认当前车辆后再使用 EVA。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Without online consent a question is answered locally and nothing is sent.
            assertTrue(companion.forwardJson("今天适合去哪儿", new JSONObject()).contains("同意在线问答后即可聊天"));
            assertTrue(assistant.received.isEmpty());

            // Behind the gate: the companion's own port members, with its availability check passed
            // and the tool requests going to its VehicleTools as it sends them once available.
            companion.getSharedPreferences("eva_companion_privacy", Context.MODE_PRIVATE).edit().putBoolean("online_v2", true).commit();
            List<JSONObject> requests = new ArrayList<>();
            // A no-op onResult keeps this test on the published states only.
            ConversationController controller = behindTheGate(companion, requests, result -> { }, published);
            controller.submitText("今天适合去哪儿", 0);
            awaitState("completed");
            assertEquals("你问的是“今天适合去哪儿”，这是第 1 轮对话。", last().getString("answer"));

            controller.submitText("运行功能「点点头」", 0);
            JSONObject proposal = awaitState("proposal");
            // Running a function first publishes a proposal, and no tool request leaves before it
            // is accepted.
            assertTrue(requests.isEmpty());
            controller.resolveTask(proposal.getString("task_id"), proposal.getString("decision_token"), true);
            // The state ends as failed because VehicleTools refuses without a licence, even though
            // the confirmation was accepted.
            awaitState("failed");
            JSONObject sent = requests.get(0);
            assertEquals("run_saved_scene", sent.getString("tool"));
            // The proposal's decision_token travels in the request as its confirmation.
            assertEquals(proposal.getString("decision_token"), sent.getString("confirmation"));
            assertTrue(sent.getString("scene_id").startsWith("function:eva-"));
            // VehicleTools runs it only with a licence: its own refusal comes back.
            assertEquals("请先开启吉+并完成授权。", last().getJSONArray("steps").getJSONObject(0).getString("desc"));
            controller.close();
        } finally {
            // Clears the car model so later tests start without one.
            CarModels.applyCurrent(null, false);
        }
    }

    @Test public void aCameraStillGoesToTheVisionEndpointWithItsQuestion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraStandIn.addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, 640, 480);
        try (KeyStoreStandIn keys = new KeyStoreStandIn(); EvaAssistantStandIn assistant = new EvaAssistantStandIn()) {
            assistant.point(context);
            // As the companion's "拍摄一张图片" does behind its gate: list the lenses, take one still.
            CameraCapture camera = new CameraCapture(context);
            assertEquals("0\t相机0（后置镜头）", camera.listLenses()[0]);
            Object[] still = new Object[2];
            // On success the callback passes an empty error string, so a non-null error marks the
            // end of the capture.
            camera.startCapture("0", (jpeg, label, error) -> { still[0] = jpeg; still[1] = error; });
            // Polls at most 100 times, advancing the main looper by 100 ms each time, for up to 10
            // s of looper time.
            for (int i = 0; i < 100 && still[1] == null; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals("", still[1]);
            byte[] jpeg = (byte[]) still[0];
            VisionClient vision = new VisionClient(context);
            // The answer holds the image size and the still's byte count, so it proves the JPEG
            // bytes reached the endpoint.
            assertEquals("看到一张 640×480 的图片。关于“前面有什么”：图片共 " + jpeg.length + " 字节。", vision.askWithImage("前面有什么", jpeg));
            // A question the assistant refuses shows the code's own message.
            try {
                vision.askWithImage(" ", jpeg);
                throw new AssertionError("refused");
            } catch (VisionClient.AssistantException refused) {
                assertEquals("在线问答暂不可用，请稍后再试。", VisionClient.errorMessage(refused));
            }
        }
    }

    private JSONObject awaitState(String state) throws Exception {
        // Up to 500 rounds of idling the main looper, so posted results are delivered, then
        // sleeping 20 ms, so background work can go on; about 10 s of real time in all.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (!published.isEmpty() && state.equals(last().optString("state"))) return last();
            Thread.sleep(20);
        }
        // Reports the newest state and answer so that a timeout shows where the task stopped.
        throw new AssertionError("no " + state + ": " + last().optString("state") + " " + last().optString("answer"));
    }
}
