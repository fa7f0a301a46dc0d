/*
 * Tests GaiServiceImpl and the SSE Chat service against the data that TestHost.load installs
 * before every test. Each test checks return JSON, error codes, cache entries and table rows. Page
 * actions arrive as pushes, possibly after the call returns, so await polls TestHost.pushes for a
 * page until enough actions of one type have appeared. Pushes accumulate per page within a test,
 * so later asserts index past earlier results. Two tests instead feed call lines through
 * TestHost.host in the GaiHost line format, where ${key} takes a value from an earlier answer and
 * each line is its own request.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.mservice.GaiServiceImpl;
import kd.ai.gai.sse.chatservice.Chat;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.StringUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssistantChatTest {
    private final GaiServiceImpl gai = new GaiServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
    }

    /**
     * Polls up to 101 times with 20 ms sleeps, about 2 seconds in all. It returns the data of
     * matching actions as soon as n are present, and otherwise returns whatever was found without
     * failing. A caller asking for more than exist therefore waits the full time, and a following
     * get(index) may throw.
     */
    private static List<JSONObject> await(String page, String type, int n) throws Exception {
        for (int i = 0; ; i++) {
            // Only the first action of each push is looked at; later actions in the same push are
            // never matched.
            List<JSONObject> found = TestHost.pushes(page).stream().map(p -> p.getJSONArray("actionList").getJSONObject(0))
                    .filter(a -> type.equals(a.getString("type"))).map(a -> a.getJSONObject("data")).collect(Collectors.toList());
            if (found.size() >= n || i == 100) {
                return found;
            }
            Thread.sleep(20);
        }
    }

    private static JSONObject last(String page, String type) throws Exception {
        List<JSONObject> found = await(page, type, 1);
        // Returns the newest match. If nothing matched within the wait, found is empty and get(-1)
        // throws IndexOutOfBoundsException.
        return found.get(found.size() - 1);
    }

    private String newSession() {
        // Opens a session for assistant 1 and digs sessionId out of the data object of the JSON
        // reply.
        return JSON.parseObject(gai.newSession("{\"assistantId\":1}")).getJSONObject("data").getString("sessionId");
    }

    private static List<String> ids(List<Skill> skills) {
        return skills.stream().map(Skill::getId).collect(Collectors.toList());
    }

    @Test
    void appSessionChatFeedbackAndStop() {
        String id = newSession();
        // The session's context in FlowCacheData holds exactly skills 3001 and 3002, in that
        // order.
        assertEquals(Arrays.asList("3001", "3002"), ids(FlowCacheData.getContext(id).getSkillList()));
        JSONObject reply = JSON.parseObject(gai.chat("{\"sessionId\":\"" + id + "\",\"message\":{\"query\":\"报销\"}}")).getJSONObject("data");
        assertFalse(reply.getString("content").isEmpty());
        // An unknown session id comes back as a reply with code ai.gai.app.002 rather than an
        // exception.
        assertEquals("ai.gai.app.002", JSON.parseObject(gai.chat("{\"sessionId\":\"x\",\"message\":{\"query\":\"a\"}}")).getString("code"));

        gai.feedBack("{\"sessionId\":\"" + id + "\",\"type\":\"like\",\"content\":\"有用\"}");
        // The feedback lands in the gai_feedback table, found by session id, with its content
        // unchanged.
        assertEquals("有用", Tables.query("gai_feedback", new QFilter("sessionId", "=", id)).get(0).getString("content"));
        // The string form of stopChat answers with the session id as data and marks the flow
        // cancelled in the cache with the text "true".
        assertEquals(id, JSON.parseObject(gai.stopChat("{\"sessionId\":\"" + id + "\"}")).getString("data"));
        assertEquals("true", FlowCacheData.getCache(id, "flowCancelled"));
    }

    /**
     * The message text is spliced into the request as raw JSON. Exactly one event must come back.
     * The result is its errorCode, or "chat:" plus the data id, which lets one assert cover both
     * outcomes.
     */
    private static String sse(String sessionId, String message) {
        List<JSONObject> events = TestHost.stream(new Chat(), "{\"sessionId\":\"" + sessionId + "\",\"message\":" + message + "}");
        assertEquals(1, events.size());
        JSONObject data = events.get(0).getJSONArray("actionList").getJSONObject(0).getJSONObject("data");
        return data.containsKey("errorCode") ? data.getString("errorCode") : "chat:" + data.getString("id");
    }

    @Test
    void sseChatStreamsTheReplyOrItsError() {
        String id = newSession();
        assertEquals("chat:" + id, sse(id, "{\"query\":\"报销\"}"));
        // An empty or unknown session gives app.002. A skill outside the session (3003) gives
        // app.003. An empty query gives app.001.
        assertEquals("ai.gai.app.002", sse("", "{\"query\":\"a\"}"));
        assertEquals("ai.gai.app.002", sse("nobody", "{\"query\":\"a\"}"));
        assertEquals("ai.gai.app.003", sse(id, "{\"skillId\":\"3003\",\"query\":\"a\"}"));
        assertEquals("ai.gai.app.001", sse(id, "{\"query\":\"\"}"));
        // Input that is not JSON must still end the stream with one error event within 5 seconds,
        // so a hang fails the test instead of blocking it.
        List<JSONObject> bad = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TestHost.stream(new Chat(), "{not json"));
        assertEquals("ai.gai.sse.001", bad.get(0).getJSONArray("actionList").getJSONObject(0).getJSONObject("data").getString("errorCode"));
        // Switching the current user after the session was opened by the data file's user makes
        // the same chat fail with mservice.006.
        RequestContext.get().setCurrUserId(1002L);
        assertEquals("ai.gai.mservice.006", sse(id, "{\"query\":\"a\"}"));
    }

    @Test
    void assistantsCarryTypeFieldsAndFirstSkill() {
        // Empty params list both assistants. The first has type app with the listed fields and two
        // suggested questions; the second has type web and no desc.
        JSONArray list = JSON.parseObject(gai.getAssistants("")).getJSONArray("data");
        assertEquals(2, list.size());
        JSONObject fin = list.getJSONObject(0);
        assertEquals("app|财务助手|true|提交请假申请", fin.getString("type") + "|" + fin.getString("name") + "|"
                + fin.getString("IsAllStaffAssistant") + "|" + fin.getString("desc"));
        assertEquals(Arrays.asList("我要请假", "请假规定"), fin.getJSONArray("suggestedask").toJavaList(String.class));
        assertEquals("web", list.getJSONObject(1).getString("type"));
        assertNull(list.getJSONObject(1).get("desc"));
    }

    @Test
    void agentSessionsAndSendChat() throws Exception {
        // Agents given explicitly come back in the answer. Both agents and chatUser are JSON
        // strings inside the map, so each is parsed again before reading.
        Map<String, Object> given = gai.newSessionWithAgent("{\"agents\":[{\"id\":\"7\",\"type\":\"AGENT\"}],\"rootPageId\":\"r1\"}", false);
        assertEquals("7", JSON.parseArray((String) given.get("agents")).getJSONObject(0).getString("id"));
        assertEquals("张三", JSON.parseObject((String) given.get("chatUser")).getString("name"));

        // Once the view's app id is set, the searched session (searchAgent true) holds skill 3004
        // as well as 3001 and 3002.
        SessionManager.getCurrent().getView("page-6b").getFormShowParameter().setAppId("83bfebc8000017ac");
        Map<String, Object> found = gai.newSessionWithAgent("{\"assistantId\":1,\"pageId\":\"page-6b\"}", true);
        String id = (String) found.get("chatSessionId");
        assertEquals(Arrays.asList("3001", "3002", "3004"), ids(FlowCacheData.getContext(id).getSkillList()));
        assertTrue(((String) found.get("assistant")).contains("财务助手"));

        // Process skill 3001 with a user input and userParams days "2" yields an output built from
        // that input and the 2 days.
        JSONObject process = JSON.parseObject(gai.sendChat(id, 3001L, JSON.parseObject("{\"userInput\":\"张三\",\"userParams\":{\"days\":\"2\"}}")));
        assertEquals("张三申请请假2天", process.getJSONObject("data").getString("output"));
        JSONObject agent = JSON.parseObject(gai.sendChat(id, 3002L, Collections.singletonMap("userInput", "差旅")));
        // The agent reply's chatTraceId selects exactly that round's chat data: the user message
        // then the assistant message.
        List<String> types = JSON.parseArray(gai.getChatData(agent.getJSONObject("data").getString("chatTraceId")))
                .stream().map(m -> ((JSONObject) m).getString("type")).collect(Collectors.toList());
        assertEquals(Arrays.asList("USER", "ASSISTANT"), types);
        // A skill outside the session does not throw; the reply carries errorCode.code "500".
        assertEquals("500", JSON.parseObject(gai.sendChat(id, 3003L, Collections.singletonMap("userInput", "a"))).getJSONObject("errorCode").getString("code"));

        // Each call queues a userChat push, so two are awaited. Traced: "3001:" + "3" + true from
        // the short overload, then "1" + false from the explicit one, gives "3001:3true1false".
        gai.sendUserChat(id, 3001L, "我要请假");
        gai.sendUserChat(id, 3001L, "我要请假", "1", false);
        List<JSONObject> chats = await("page-6b", "userChat", 2);
        assertEquals("3001:3true1false", chats.get(0).getString("selectedProcessId") + ":" + chats.get(0).getString("fontEndTriggerChat")
                + chats.get(0).get("sendMsg") + chats.get(1).getString("fontEndTriggerChat") + chats.get(1).get("sendMsg"));
    }

    @Test
    void sidebarPushesConfigOrStartsProcess() throws Exception {
        // The context is created directly (embedded, user 1, root-6a, page-6a), so no newSession
        // call is needed for the sidebar calls below.
        String id = Context.create(SLIDEENV.EMBEDDED, 1L, "root-6a", "page-6a", null, null).getChatSessionId();
        // An empty root page id throws mservice.001 and an unknown one throws mservice.002, while
        // showSideBar reports mservice.004 in its reply instead of throwing.
        assertEquals("ai.gai.mservice.001", assertThrows(KDBizException.class, () -> gai.sideBarInit("", "{}")).getErrorCode().getCode());
        assertEquals("ai.gai.mservice.002", assertThrows(KDBizException.class, () -> gai.changeConfig("nope", "{}")).getErrorCode().getCode());
        assertEquals("ai.gai.mservice.004", JSON.parseObject(gai.showSideBar("nope", "{}", "{}")).getString("code"));

        // A startProcessNumber in the init config runs the leave process at once; its
        // processResult output uses the config's userInput and days 3. A changeConfig with
        // userAgree true is pushed as well.
        gai.sideBarInit("root-6a", "{\"startProcessNumber\":\"leave\",\"startParams\":{\"days\":\"3\"},\"userInput\":\"李四\"}");
        assertEquals("李四申请请假3天", last("page-6a", "processResult").getJSONObject("data").getString("output"));
        assertTrue(last("page-6a", "changeConfig").getBooleanValue("userAgree"));

        // The selectedProcessNumber "leave" resolves to process id 3001 in the pushed config, and
        // chatData's userInput is passed through into chatInfo.
        assertTrue(gai.showSideBar("root-6a", "{\"selectedProcessNumber\":\"leave\"}", "{\"userInput\":\"请假\"}").contains(id));
        JSONObject config = last("page-6a", "changeConfig");
        assertEquals("3001|请假", config.getString("startProcessId") + "|" + config.getJSONObject("chatInfo").getString("userInput"));
        gai.changeConfig("root-6a", "{\"switchSide\":true}");
        assertTrue(last("page-6a", "changeConfig").getBooleanValue("switchSide"));
        gai.selectProcessInSideBar(3001L, "root-6a", "财务助手");
        assertEquals("3001", last("page-6a", "changeConfig").getString("selectedProcessId"));

        gai.startProcessInSideBar(3001L, "root-6a", Collections.singletonMap("days", "1"));
        // Index 1 is needed because the processResult from sideBarInit is still among page-6a's
        // pushes; without user input the output has no name.
        assertEquals("申请请假1天", await("page-6a", "processResult", 2).get(1).getJSONObject("data").getString("output"));
        gai.startProcessInSideBar(9L, "root-6a", Collections.emptyMap(), "王五");
        // An unknown process id 9 adds a third processResult carrying errorCode ai.gai.process.001
        // instead of data.
        assertEquals("ai.gai.process.001", await("page-6a", "processResult", 3).get(2).getJSONObject("errorCode").getString("code"));

        String menu = "{\"appId\":\"gai\",\"billFormId\":\"gai_leave\",\"billPkId\":\"11\"}";
        // An empty root page id makes showBillFormAgent return code mservice.001 rather than
        // throw.
        assertEquals("ai.gai.mservice.001", JSON.parseObject(gai.showBillFormAgent("form-6a", "", menu, "{}")).getString("code"));
    }

    @Test
    void eachBillFormPushCarriesOnlyItsOwnForm() throws Exception {
        // Each line is a separate request, so no view actions from one call are still queued in
        // the next. ${chatSessionId} comes from the first answer. The bill form calls are: leave
        // with pk 11, trip with pk 12, then trip with no pk.
        TestHost.host("GaiService.newSessionWithAgent [{\"agents\":[],\"rootPageId\":\"root-h\",\"pageId\":\"page-h\"}, false]",
                "GaiService.saveFile [\"${chatSessionId}\", \"{\\\"name\\\":\\\"run.exe\\\",\\\"fileSize\\\":10}\"]",
                "GaiService.showBillFormAgent [\"page-h\", \"root-h\", {\"appId\":\"gai\",\"billFormId\":\"gai_leave\",\"billPkId\":\"11\"}, \"{}\"]",
                "GaiService.showBillFormAgent [\"page-h\", \"root-h\", {\"appId\":\"gai\",\"billFormId\":\"gai_trip\",\"billPkId\":\"12\"}, \"{}\"]",
                "GaiService.showBillFormAgent [\"page-h\", \"root-h\", {\"appId\":\"gai\",\"billFormId\":\"gai_trip\"}, \"{}\"]");
        // For every push that contains sendDynamicFormAction, collects the showForm names in the
        // actions of its first command. Exactly [[gai_leave], [gai_trip]] means each push carries
        // only its own form, and the call without a pk pushed none.
        List<String> forms = PushServiceHelper.PUSHED.stream().filter(p -> p.getContent().contains("sendDynamicFormAction"))
                .map(p -> JSON.parseArray(p.getContent()).getJSONObject(0).getJSONArray("p").getJSONObject(0).getJSONArray("actions").stream()
                        .map(a -> ((JSONObject) a).getString("showForm")).collect(Collectors.toList()).toString()).collect(Collectors.toList());
        assertEquals("[[gai_leave], [gai_trip]]", forms.toString());
        // Some push in the run carries the error code mservice.005.
        assertTrue(PushServiceHelper.PUSHED.stream().anyMatch(p -> p.getContent().contains("\"errorCode\":\"ai.gai.mservice.005\"")));
    }

    @Test
    void eachChatRoundKeepsItsTraceAfterADirectPush() throws Exception {
        // The answers list is indexed by line. Index 3 and index 5 are the two sendChat rounds,
        // and index 4 and index 6 are their chat data. The direct push to session s-t with
        // trace-77 happens before those rounds.
        List<String> answers = TestHost.host("GaiSDKService.getOrCreateSession [\"s-t\", 0]",
                "DirectPushService.call [{\"sessionId\":\"s-t\",\"traceId\":\"trace-77\",\"message\":\"{}\"}]",
                "GaiService.newSessionWithAgent [{\"agents\":[{\"id\":\"3002\",\"type\":\"AGENT\"}]}, false]",
                "GaiService.sendChat [\"${chatSessionId}\", 3002, {\"userInput\":\"差旅\"}]",
                "GaiService.getChatData [\"${chatTraceId}\"]",
                "GaiService.sendChat [\"${chatSessionId}\", 3002, {\"userInput\":\"住宿\"}]",
                "GaiService.getChatData [\"${chatTraceId}\"]");
        // JSON.parse first unwraps an answer that was printed as a quoted JSON string, then
        // toString gives the inner JSON for parsing.
        Function<Integer, String> trace = i -> JSON.parseObject(JSON.parse(answers.get(i)).toString()).getJSONObject("data").getString("chatTraceId");
        Function<Integer, List<String>> round = i -> JSON.parseArray(JSON.parse(answers.get(i)).toString()).stream()
                .map(m -> ((JSONObject) m).getString("content") + "|" + ((JSONObject) m).getString("chatTraceId")).collect(Collectors.toList());
        String first = trace.apply(3);
        String second = trace.apply(5);
        // Each round gets its own trace id after the direct push, and each round's chat data holds
        // only its own user and reply messages, all tagged with that round's trace.
        assertNotEquals(first, second);
        assertEquals(Arrays.asList("差旅|" + first, "已收到：差旅|" + first), round.apply(4));
        assertEquals(Arrays.asList("住宿|" + second, "已收到：住宿|" + second), round.apply(6));
    }

    @Test
    void stopConfirmAndMessageFeedback() throws Exception {
        Context context = Context.create(SLIDEENV.EMBEDDED, 1L, "root-6c", "page-6c", null, null);
        String id = context.getChatSessionId();
        // The id-based stopChat sets flowCancelled and pushes a stopChat action carrying task id
        // t1.
        gai.stopChat(id, "t1", "f1");
        assertEquals("true", FlowCacheData.getCache(id, "flowCancelled"));
        assertEquals("t1", last("page-6c", "stopChat").getString("taskId"));

        // This confirm comes before any process waits; the later checks count only the single
        // result after the process asks.
        gai.confirmCard(id, Collections.singletonList("提交"));
        context.setChatTraceId("r7");
        // Process 3005 stops to ask: it pushes an askUser action with two options and a
        // processResult with status waiting.
        gai.startProcessInSideBar(3005L, "root-6c", Collections.singletonMap("days", "2"), "李四");
        assertEquals("[\"提交\",\"取消\"]", last("page-6c", "askUser").getString("options"));
        assertEquals("waiting", last("page-6c", "processResult").getJSONObject("data").getString("status"));
        // The first confirm completes the process. await asks for 3 results but only 2 ever come,
        // so it waits out its full time. The sublist after the waiting result then holds just one
        // output, proving that the repeated and the cancelling confirm added nothing and the round
        // id stayed r7.
        gai.confirmCard(id, Collections.singletonList("提交"));
        gai.confirmCard(id, Collections.singletonList("取消"));
        assertEquals("r7", context.getRoundId());
        List<JSONObject> results = await("page-6c", "processResult", 3);
        assertEquals("[李四出差2天：提交]", results.subList(1, results.size()).stream().map(d -> d.getJSONObject("data").getString("output")).collect(Collectors.toList()).toString());

        // An unknown session together with 256-character content throws KDBizException.
        assertThrows(KDBizException.class, () -> gai.saveMsgFeedback("nobody", "{\"content\":\"" + StringUtils.repeat("a", 256) + "\"}"));
        gai.saveMsgFeedback(id, "{\"messageId\":\"1\",\"content\":\"清楚\"}");
        // The saved feedback's id is pushed to the page, and the table row with that id points
        // back to the session.
        long saved = last("page-6c", "saveMsgFeedback").getLongValue("id");
        assertEquals(id, Tables.find("gai_feedback", saved).getString("sessionId"));
    }
}
