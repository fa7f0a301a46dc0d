/*
 * Covers three services over the example data: the tool call checks and their order, the monitor's
 * step and event logs with their permission checks and call records, and the extraction of display
 * texts from a flow definition. Each test starts from a fresh load, so the current user is the
 * example data's user until a test switches to user 2002.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.mservice.GaiMLServiceImpl;
import kd.ai.gai.mservice.GaiToolServiceImpl;
import kd.ai.gai.openapi.MonitorServiceController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ToolMonitorTextTest {
    private final MonitorServiceController monitor = new MonitorServiceController();

    @BeforeEach
    void setUp() throws Exception {
        TestHost.load();
    }

    private static String toolError(String json) {
        // Tool failures are judged only by the words of the exception message.
        return assertThrows(KDBizException.class, () -> new GaiToolServiceImpl().call(json)).getMessage();
    }

    @Test
    void toolCallChecksInOrderThenLicenceOrEmptyResult() {
        // Expected order of checks: empty body, a zero toolId, missing toolParams, an id with no
        // tool (799), a tool of agent preset type (703), then a missing operationId for 701.
        assertTrue(toolError("").contains("empty"));
        assertTrue(toolError("{\"toolId\":0,\"toolParams\":{}}").contains("toolId"));
        assertTrue(toolError("{\"toolId\":701}").contains("toolParams"));
        assertTrue(toolError("{\"toolId\":799,\"toolParams\":{}}").contains("not exist"));
        assertTrue(toolError("{\"toolId\":703,\"toolParams\":{}}").contains("agent preset"));
        assertTrue(toolError("{\"toolId\":701,\"toolParams\":{}}").contains("operationId"));
        // The licence failure is taken straight from GPTLicenseHelper for tool 701, so the tool
        // call can be compared with it word for word; 702 reaches the same failure without any
        // operationId.
        String licence = assertThrows(KDBizException.class, () -> GPTLicenseHelper.checkLic("gai_tool", 701L)).getMessage();
        assertEquals(licence, toolError("{\"toolId\":701,\"toolParams\":{},\"operationId\":\"op\"}"));
        assertEquals(licence, toolError("{\"toolId\":702,\"toolParams\":{}}"));
        // Tool 704 gets past every check and answers with an empty JSON object.
        assertEquals("{}", new GaiToolServiceImpl().call("{\"toolId\":704,\"toolParams\":{}}"));
    }

    private static StepLog step(String chatSessionId, long sessionId) {
        StepLog log = new StepLog();
        log.setChatSessionId(chatSessionId);
        // sessionId and step are public fields, while chatSessionId is set through its setter;
        // step is s followed by the session id, e.g. s5.
        log.sessionId = sessionId;
        log.step = "s" + sessionId;
        return log;
    }

    @Test
    void saveLogsWithAndWithoutAddPermission() {
        // An empty chatSessionId is replaced with a generated 32-character id, which is also what
        // the saved row holds.
        CustomApiResult<StepLogResult> saved = monitor.saveStepLog(step("", 5));
        assertTrue(saved.isStatus());
        String chat = saved.getData().chatSessionId;
        assertEquals(32, chat.length());
        assertEquals("s5", Tables.find("gai_step_log", saved.getData().id).getString("step"));
        assertEquals(chat, Tables.find("gai_step_log", saved.getData().id).getString("chatSessionId"));
        EventLog event = new EventLog();
        event.setChatSessionId("c1");
        event.event = "like";
        assertTrue(monitor.saveEventLog(event).isStatus());
        assertEquals("like", Tables.rows("gai_event_log").get(0).getString("event"));
        List<DynamicObject> calls = Tables.rows("gai_api_detail");
        // Each successful save is recorded in gai_api_detail: the step log under code 010 and the
        // event log under 011, both with status 0.
        assertEquals("010,0", calls.get(0).getString("api_code") + "," + calls.get(0).getString("status"));
        assertEquals("011,0", calls.get(1).getString("api_code") + "," + calls.get(1).getString("status"));

        // With user 2002 current, both saves return FAILED and neither log table grows. calls was
        // read before these saves and is expected to still hold 2 entries.
        RequestContext.get().setCurrUserId(2002);
        assertEquals(BaseResult.FAILED, monitor.saveStepLog(step("c2", 6)).getErrorCode());
        assertEquals(BaseResult.FAILED, monitor.saveEventLog(event).getErrorCode());
        assertEquals(1, Tables.rows("gai_step_log").size());
        assertEquals(1, Tables.rows("gai_event_log").size());
        assertEquals(2, calls.size());
    }

    @Test
    void queryStepLogsBySessionsAndWithoutPermission() {
        // Three logs: a/7, a/8, b/8. By chat a the two steps come back in saving order, by session
        // 8 both chats' steps match, and session 9 matches none and gives an empty list.
        monitor.saveStepLog(step("a", 7));
        monitor.saveStepLog(step("a", 8));
        monitor.saveStepLog(step("b", 8));
        JSONObject byChat = monitor.queryStepLogsByChatSessionId("a").getData();
        assertEquals("s7,s8", steps(byChat));
        assertEquals("s8,s8", steps(monitor.queryStepLogsBySessionId(8).getData()));
        assertEquals("", steps(monitor.queryStepLogsBySessionId(9).getData()));

        // Removing the perm rows whose item is query makes both queries return FAILED.
        Tables.delete("perm", new QFilter("item", "=", "query"));
        assertEquals(BaseResult.FAILED, monitor.queryStepLogsByChatSessionId("a").getErrorCode());
        assertEquals(BaseResult.FAILED, monitor.queryStepLogsBySessionId(8).getErrorCode());
    }

    private static String steps(JSONObject data) {
        // Joins the step of each stepLogs entry with commas. Entries are read as maps, and an
        // empty list gives an empty string.
        return String.join(",", data.getJSONArray("stepLogs").stream().map(r -> ((Map<?, ?>) r).get("step").toString())
                .toArray(String[]::new));
    }

    @Test
    void extractFlowTextsByNodeType() {
        // Keys are type.key.field, where the key is the node's id or, without one, its position:
        // start and end use 0 and the id-less transfer uses 1. Actions take their own type, so a1
        // gives llm.a1 keys and a3 gives form.a3 keys.
        String flow = "{\"start\":{\"name\":\"开始\",\"prompt\":\"x\"},\"end\":{\"name\":\"结束\",\"content\":\"再见\"},"
                + "\"transfers\":[{\"id\":\"t1\",\"label\":\"是\"},{\"label\":\"否\"}],\"actions\":["
                + "{\"id\":\"a1\",\"type\":\"llm\",\"name\":\"总结\",\"prompt\":\"请总结\"},"
                + "{\"id\":\"a2\",\"type\":\"llm\",\"name\":\"翻译\",\"description\":\" \"},"
                + "{\"id\":\"a3\",\"type\":\"form\",\"name\":\"填表\",\"prompt\":\"y\"}]}";
        // Left out of the expected map: the prompt of start (x) and of the form action (y), and
        // a2's blank description. The llm prompt of a1 is kept.
        Map<String, String> expected = new HashMap<>();
        expected.put("start.0.name", "开始");
        expected.put("end.0.name", "结束");
        expected.put("end.0.content", "再见");
        expected.put("transfer.t1.label", "是");
        expected.put("transfer.1.label", "否");
        expected.put("llm.a1.name", "总结");
        expected.put("llm.a1.prompt", "请总结");
        expected.put("llm.a2.name", "翻译");
        expected.put("form.a3.name", "填表");
        GaiMLServiceImpl ml = new GaiMLServiceImpl();
        assertEquals(expected, ml.extractFlow(flow));
        // Blank or cut-off JSON yields an empty map rather than an exception. Actions given as an
        // object instead of an array still yield texts, so that result is not empty.
        assertTrue(ml.extractFlow(" ").isEmpty());
        assertTrue(ml.extractFlow("{\"start\":").isEmpty());
        assertFalse(ml.extractFlow("{\"start\":{\"name\":\"n\"},\"actions\":{}}").isEmpty());
    }
}
