/*
 * Checks how messages reach a chat session's page. setUp creates an embedded Context on page-1
 * with root page root-1; every test addresses it by its chatSessionId and reads what was pushed
 * through TestHost.pushes on page-1. The unknown id nobody stands for a session that does not
 * exist. The tests show which services throw for it, which answer with an error code and which
 * quietly push nothing.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.mservice.GaiMessageServiceImpl;
import kd.ai.gai.mservice.GaiSDKServiceImpl;
import kd.ai.gai.mservice.GaiServiceImpl;
import kd.ai.gai.openapi.GaiLLMTransferController;
import kd.ai.gai.openapi.GaiToolController;
import kd.ai.gai.sse.chatservice.DirectPushService;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionPushTest {
    private final GaiServiceImpl gaiService = new GaiServiceImpl();
    private Context context;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
        // The session every test addresses; getChatContext later returns its rootPageId root-1, so
        // the services find this context by its chatSessionId.
        context = Context.create(SLIDEENV.EMBEDDED, 0L, "root-1", "page-1", null, Collections.emptyList());
    }

    private JSONObject lastAction() {
        List<JSONObject> pushes = TestHost.pushes("page-1");
        // Reads the first action of the newest push to page-1, and fails with an index error if
        // nothing has been pushed yet.
        return pushes.get(pushes.size() - 1).getJSONArray("actionList").getJSONObject(0);
    }

    @Test
    void deprecatedRoutesAnswerTheFailure() {
        // Both endpoints answer even empty or null input with a failed result, code ai.gai.50006
        // and message api deprecated, instead of throwing.
        CustomApiResult<?> llm = new GaiLLMTransferController().llmPromptRequest(Collections.emptyMap());
        CustomApiResult<?> search = new GaiToolController().search(null);
        for (CustomApiResult<?> result : Arrays.asList(llm, search)) {
            assertFalse(result.isStatus());
            assertEquals("ai.gai.50006", result.getErrorCode());
            assertEquals("api deprecated", result.getMessage());
        }
    }

    @Test
    void pushMessageReachesTheSessionUnlessStopped() {
        GaiMessageServiceImpl service = new GaiMessageServiceImpl();
        String id = context.getChatSessionId();
        // 0 means pushed; the single text action then appears on page-1.
        assertEquals(0, service.pushMessage(id, "{\"actionList\":[{\"type\":\"text\"}]}"));
        assertEquals("text", lastAction().getString("type"));

        // Empty text and JSON without actionList are rejected with IllegalArgumentException. An
        // unknown session with {} throws KDBizException app.002 instead, so the session is looked
        // up before actionList is checked.
        assertThrows(IllegalArgumentException.class, () -> service.pushMessage(id, ""));
        assertThrows(IllegalArgumentException.class, () -> service.pushMessage(id, "{\"a\":1}"));
        KDBizException expired = assertThrows(KDBizException.class, () -> service.pushMessage("nobody", "{}"));
        assertEquals("ai.gai.app.002", expired.getErrorCode().getCode());

        // Marking the flow cancelled in the session's cache makes pushMessage answer 9 and push
        // nothing, so page-1 still holds only the first push.
        FlowCacheData.putCache(id, "flowCancelled", "true");
        assertEquals(9, service.pushMessage(id, "{\"actionList\":[]}"));
        assertEquals(1, TestHost.pushes("page-1").size());
    }

    @Test
    void directPushStreamsItsOutcomeAndEnds() {
        // The message field is itself JSON text, escaped inside the request string, holding the
        // action list to push.
        String ok = "{\"sessionId\":\"" + context.getChatSessionId() + "\",\"message\":\"{\\\"actionList\\\":[{\\\"type\\\":\\\"x\\\"}]}\"}";
        assertEquals("0", TestHost.stream(new DirectPushService(), ok).get(0).getString("errorCode"));
        assertEquals("x", lastAction().getString("type"));

        List<JSONObject> missing = TestHost.stream(new DirectPushService(), "{\"sessionId\":\"nobody\"}");
        List<JSONObject> unknown = TestHost.stream(new DirectPushService(), "{\"sessionId\":\"nobody\",\"message\":\"{}\"}");
        // A missing message gives 0001 even though the session is also unknown, so the message is
        // checked first; a message for an unknown session gives 0002. Either way the stream holds
        // exactly one event.
        assertEquals("GAI-PUSH-SERVER-0001", missing.get(0).getString("errorCode"));
        assertEquals("GAI-PUSH-SERVER-0002", unknown.get(0).getString("errorCode"));
        assertEquals(1, missing.size());
        assertEquals(1, unknown.size());
    }

    @Test
    void getOrCreateSessionKeepsAKnownSession() {
        GaiSDKServiceImpl sdk = new GaiSDKServiceImpl();
        // An empty id creates a session tied to assistant 7. Passing that id again with assistant
        // 8 returns it unchanged and keeps assistant 7.
        String created = sdk.getOrCreateSession("", 7L);
        assertNotEquals("", created);
        assertEquals(7L, FlowCacheData.getContext(created).getAssistantId());
        assertEquals(created, sdk.getOrCreateSession(created, 8L));
        assertEquals(7L, FlowCacheData.getContext(created).getAssistantId());
    }

    @Test
    void sendsPushTheShapesTheirCodeBuilds() {
        String id = context.getChatSessionId();
        // Without the flag, sendMultiMsg pushes the message and then a waitingDone action. With
        // false the card is the last push, so no waitingDone follows.
        gaiService.sendMultiMsg(id, "{\"type\":\"multiMsg\",\"data\":{}}");
        List<JSONObject> pushes = TestHost.pushes("page-1");
        assertEquals("multiMsg", pushes.get(0).getJSONArray("actionList").getJSONObject(0).getString("type"));
        assertEquals("waitingDone", lastAction().getString("type"));
        gaiService.sendMultiMsg(id, "{\"type\":\"card\"}", false);
        assertEquals("card", lastAction().getString("type"));

        // Button types are lower-cased on the way out: LINK becomes link inside
        // data.cards[0].actions, and OK becomes ok in the button card, which also carries the
        // given chatTraceId.
        gaiService.sendMultiButton(id, "[{\"type\":\"LINK\"}]");
        JSONObject card = lastAction().getJSONObject("data").getJSONArray("cards").getJSONObject(0);
        assertEquals("link", card.getJSONArray("actions").getJSONObject(0).getString("type"));
        gaiService.sendButtonCard(id, "trace-1", "[{\"type\":\"OK\"}]");
        assertEquals("trace-1", lastAction().getJSONObject("data").getString("chatTraceId"));
        assertEquals("ok", lastAction().getJSONObject("data").getJSONArray("buttonGroup").getJSONObject(0).getString("type"));

        gaiService.sendMessage(id, "{\"index\":0,\"content\":\"Hi\"}");
        // The task id is read from the context after the index 0 message. The index 1 message must
        // carry that same taskId, so later parts join the task the first one started.
        String task = context.getTaskId();
        gaiService.sendMessage(id, "{\"index\":1,\"content\":\"there\"}");
        assertEquals(task, lastAction().getJSONObject("data").getString("taskId"));
        assertEquals("there", lastAction().getJSONObject("data").getString("content"));

        gaiService.sendReferenceBottom(id, "{\"items\":[{\"name\":\"a.pdf\"}]}");
        assertEquals("a.pdf", lastAction().getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("name"));
        // sendWsData wraps the map under data.data of the pushed action.
        gaiService.sendWsData(id, Collections.singletonMap("k", "v"));
        assertEquals("v", lastAction().getJSONObject("data").getJSONObject("data").getString("k"));

        // For an unknown session none of the six send methods throws or pushes, unlike pushMessage
        // above; PUSHED, the static list of all pushes, keeps its size.
        int before = PushServiceHelper.PUSHED.size();
        gaiService.sendMultiMsg("nobody", "{}");
        gaiService.sendMultiButton("nobody", "[]");
        gaiService.sendButtonCard("nobody", "t", "[]");
        gaiService.sendMessage("nobody", "{}");
        gaiService.sendReferenceBottom("nobody", "{}");
        gaiService.sendWsData("nobody", Collections.emptyMap());
        assertEquals(before, PushServiceHelper.PUSHED.size());
    }

    @Test
    void chatContextIsTheSessionAsAMap() {
        // Calling through DispatchServiceHelper by app, service and method name must give the same
        // map as the direct call: the session's chatSessionId and rootPageId. An unknown id gives
        // an empty map, not null.
        Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "getChatContext", context.getChatSessionId());
        assertEquals(context.getChatSessionId(), map.get("chatSessionId"));
        assertEquals("root-1", map.get("rootPageId"));
        assertTrue(gaiService.getChatContext("nobody").isEmpty());
    }
}
