// Stand-in for the engine's trace logs: step and event logs as host rows.
package kd.ai.gai.core.trace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import kd.ai.gai.core.trace.entity.EventLog;
import kd.ai.gai.core.trace.entity.EventLogResult;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Tables;
import kd.bos.orm.query.QFilter;

public class MonitorServiceHelper {
    public static StepLogResult saveStepLog(StepLog log) {
        StepLogResult result = new StepLogResult();
        result.id = save("gai_step_log", log);
        result.chatSessionId = log.getChatSessionId();
        return result;
    }

    public static EventLogResult saveEventLog(EventLog log) {
        EventLogResult result = new EventLogResult();
        result.id = save("gai_event_log", log);
        result.chatSessionId = log.getChatSessionId();
        return result;
    }

    public static JSONObject queryStepLogsByChatSessionId(String chatSessionId) { return query("chatSessionId", chatSessionId); }

    public static JSONObject queryStepLogsBySessionId(long sessionId) { return query("sessionId", sessionId); }

    private static long save(String entity, Object log) {
        return Tables.save(new DynamicObject(entity, (JSONObject) JSON.toJSON(log))).getLong("id");
    }

    private static JSONObject query(String field, Object value) {
        return new JSONObject().fluentPut("stepLogs", Tables.query("gai_step_log", new QFilter(field, "=", value))
                .stream().map(r -> new LinkedHashMap<>(r.getValues())).collect(Collectors.toList()));
    }
}
