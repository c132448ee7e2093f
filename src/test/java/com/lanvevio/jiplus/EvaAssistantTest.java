package com.lanvevio.jiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.lanvevio.jiplus.eva.ai.CameraQueryParser;
import com.lanvevio.jiplus.eva.ai.CameraStillCapture;
import com.lanvevio.jiplus.eva.ai.CommandParser;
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
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** EVA companion assistant: reply parsing, local planning, confirmation before a write, refusals. */
@RunWith(RobolectricTestRunner.class)
public class EvaAssistantTest {
    private final SuperAiCatalog catalog = new SuperAiCatalog(7L, Arrays.asList(
            new SuperAiScene("s1", "回家", true, "开空调并导航回家", "fp1"),
            new SuperAiScene("s2", "露营", false, "", "fp2")), 2, "");
    private final List<JSONObject> published = new ArrayList<>();
    private final List<String> confirmations = new ArrayList<>();
    private String plannerAnswer;

    private final TaskCoordinator.ToolHost tools = new TaskCoordinator.ToolHost() {
        @Override public Object readAssistantStatus(Continuation<? super SuperAiToolResult> c) {
            return new SuperAiToolResult("SUCCESS", "在线", Collections.emptyList(), null, null, Collections.emptyList());
        }
        @Override public Object loadCatalog(Continuation<? super SuperAiCatalog> c) { return catalog; }
        @Override public Object runScene(String id, long revision, String callId, Continuation<? super SuperAiToolResult> c) {
            return new SuperAiToolResult("FAILED", "未确认不应运行", Collections.emptyList(), null, null, Collections.emptyList());
        }
        @Override public Object executeConfirmed(SuperAiCall call, long revision, String callId, String confirmation, String query,
                Continuation<? super SuperAiToolResult> c) {
            confirmations.add(call.getTool() + ":" + call.getSceneId() + ":" + revision + ":" + confirmation);
            return new SuperAiToolResult("SUCCESS", "已运行" + call.getSceneId(), Collections.singletonList("VERIFIED"), null, null, Collections.emptyList());
        }
    };

    private TaskCoordinator coordinator() {
        AtomicInteger ids = new AtomicInteger();
        return new TaskCoordinator(CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), () -> 5_000L, tools,
                (String query, SuperAiCatalog sent, Continuation<? super String> c) -> plannerAnswer,
                json -> { published.add(json); return Unit.INSTANCE; }, () -> "id-" + ids.incrementAndGet());
    }

    private JSONObject last() { return published.get(published.size() - 1); }

    @Test public void repliesParseStrictlyAgainstTheCatalog() {
        Plan plan = CommandParser.INSTANCE.parseReply(
                "{\"kind\":\"plan\",\"reply\":\"好的\",\"calls\":[{\"tool\":\"run_saved_scene\",\"scene_id\":\"s1\"}]}", catalog);
        assertEquals("plan", plan.getKind());
        assertEquals("s1", plan.getCalls().get(0).getSceneId());
        assertTrue(plan.getCalls().get(0).isDirectlyExecutable());
        // A disabled scene, an unknown tool, an extra key or a vehicle command outside the list all fail.
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"plan\",\"reply\":\"\",\"calls\":[{\"tool\":\"run_saved_scene\",\"scene_id\":\"s2\"}]}", catalog));
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"plan\",\"reply\":\"\",\"calls\":[{\"tool\":\"format_disk\"}]}", catalog));
        assertNull(CommandParser.INSTANCE.parseReply("{\"kind\":\"reply\",\"reply\":\"hi\",\"calls\":[],\"x\":1}", catalog));
        assertNull(CommandParser.INSTANCE.parseReply("{\"reply\":\"\",\"calls\":[{\"tool\":\"control_vehicle\",\"command\":\"open_trunk\"}]}", catalog));
        SuperAiCall camera = CameraQueryParser.INSTANCE.parse("拍一张前方照片，前面有什么车");
        assertEquals("inspect_camera", camera.getTool());
        assertEquals("front", camera.getCamera());
        assertNull(CameraQueryParser.INSTANCE.parse("不要拍前面"));
    }

    @Test public void aSavedSceneRunsOnlyAfterConfirmationWithTheShownToken() throws Exception {
        TaskCoordinator coordinator = coordinator();
        coordinator.startTask("r1", "运行场景「回家」", 0, null);
        JSONObject proposal = last();
        assertEquals("proposal", proposal.getString("state"));
        assertTrue(confirmations.isEmpty());
        String token = proposal.getString("decision_token");
        coordinator.handleClick(proposal.getString("task_id"), "wrong", true);
        assertTrue(confirmations.isEmpty());
        coordinator.handleClick(proposal.getString("task_id"), token, true);
        assertEquals(Collections.singletonList("run_saved_scene:s1:7:" + token), confirmations);
        assertEquals("completed", last().getString("state"));
    }

    @Test public void repeatedRequestIdsAndUnusableQueriesAreDropped() {
        TaskCoordinator coordinator = coordinator();
        coordinator.startTask("r1", "运行场景「回家」", 0, null);
        int count = published.size();
        coordinator.startTask("r1", "运行场景「回家」", 0, null);   // same request id within 20 s
        coordinator.startTask("r2", "", 0, null);                   // empty query
        coordinator.startTask("r3", "a\\b", 0, null);               // escape characters
        assertEquals(count, published.size());
    }

    @Test public void aPlannerWithoutAnswerFailsWithoutRunningAnything() throws Exception {
        plannerAnswer = null;
        coordinator().startTask("r9", "今天适合去哪儿", 0, null);
        assertEquals("failed", last().getString("state"));
        assertTrue(last().getString("answer").startsWith("SuperAI 服务连接"));
        plannerAnswer = "{\"kind\":\"reply\",\"reply\":\"去湖边走走吧\",\"calls\":[]}";
        coordinator().startTask("r10", "今天适合去哪儿", 0, null);
        assertEquals("completed", last().getString("state"));
        assertEquals("去湖边走走吧", last().getString("answer"));
        assertNotNull(last().getJSONArray("steps"));
        assertTrue(confirmations.isEmpty());
    }

    @Test public void camerasAreListedByFacing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        List<CameraStillCapture.CameraInfo> cameras = CameraStillCapture.INSTANCE.listCameras(context);
        assertEquals(1, cameras.size());
        assertEquals("相机0（后置镜头）", cameras.get(0).getLabel());
    }
}
