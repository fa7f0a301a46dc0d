// Stand-in for the engine's flow runtime: stops a session's flow, resumes a process that asked the user.
package kd.ai.gai.core.flow.runtime;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.exception.ErrorCode;

public class FlowEngine {
    public static void stopChat(Context context, String taskId, String flowId) {
        if (context != null) {
            FlowCacheData.putCache(context.getChatSessionId(), "flowCancelled", "true");
            PushMsgService.pushResult(context, "stopChat", new JSONObject().fluentPut("id", context.getChatSessionId())
                    .fluentPut("taskId", taskId).fluentPut("flowId", flowId));
        }
    }

    /** Runs the waiting process with its input, its params and the chosen options (${confirmOptions}). */
    public static void signal(AskUserCallbackMessage waiting, AskUserCallbackMessage answer, ErrorCode errorCode) {
        Context context = FlowCacheData.getContext(waiting.getChatSessionId());
        if (context != null) {
            Map<String, String> params = waiting.getParams() == null ? new HashMap<>() : waiting.getParams();
            params.put("confirmOptions", String.join(",", answer.getConfirmOptions()));
            PushMsgService.pushResult(context, "processResult", ProcessHelper.run(waiting.getProcessId(), waiting.getUserInput(), params, context));
        }
    }
}
