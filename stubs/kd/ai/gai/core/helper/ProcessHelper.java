// Stand-in for the engine's process runner: fills the process's template with ${input} and the params;
// a process with a question first asks the user and waits for FlowEngine.signal to resume it.
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.Tables;

public class ProcessHelper {
    public static Result callProcess(long processId, String userInput, Map<String, String> params, Context context) {
        DynamicObject process = Tables.find("gai_process", processId);
        if (process == null || process.getString("question") == null) {
            return run(processId, userInput, params, context);
        }
        // The callback that confirmCard reads: the session, the round that asks and what the process needs to go on.
        String sessionId = context.getChatSessionId();
        FlowCacheData.putCache(sessionId, sessionId + "_ASK_USER", new JSONObject().fluentPut("chatSessionId", sessionId)
                .fluentPut("assistantRoundId", context.getChatTraceId()).fluentPut("processId", processId)
                .fluentPut("userInput", userInput).fluentPut("params", params).toJSONString());
        PushMsgService.pushResult(context, "askUser", new JSONObject().fluentPut("id", sessionId).fluentPut("processId", processId + "")
                .fluentPut("question", process.getString("question")).fluentPut("options", process.get("options")));
        return result(processId, process, context, "status", "waiting");
    }

    /** Runs the process to its output, without asking. */
    public static Result run(long processId, String userInput, Map<String, String> params, Context context) {
        DynamicObject process = Tables.find("gai_process", processId);
        if (process == null) {
            return new Result(new ErrorCode("ai.gai.process.001", ResManager.loadKDString("流程不存在：%1$s", "ProcessHelper_0", "ai-gai-core", processId)));
        }
        Map<String, Object> vars = params == null ? new HashMap<>() : new HashMap<>(params);
        vars.put("input", Objects.toString(userInput, ""));
        String text = process.getString("template");
        for (Map.Entry<String, Object> var : vars.entrySet()) {
            text = text.replace("${" + var.getKey() + "}", String.valueOf(var.getValue()));
        }
        return result(processId, process, context, "output", text);
    }

    /** The process's id, name and the round's trace id, with its output or its waiting status. */
    private static Result result(long processId, DynamicObject process, Context context, String key, String value) {
        Result result = new Result();
        result.getData().put("processId", processId + "");
        result.getData().put("processName", process.getString("name"));
        result.getData().put(key, value);
        result.getData().put("chatTraceId", context.getChatTraceId());
        return result;
    }
}
