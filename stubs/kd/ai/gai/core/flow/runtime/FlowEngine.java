// Stand-in for the engine's flow runtime: stops a session's flow, resumes one that asked the user.
package kd.ai.gai.core.flow.runtime;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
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

    public static void signal(AskUserCallbackMessage waiting, AskUserCallbackMessage answer, ErrorCode errorCode) {
        Context context = FlowCacheData.getContext(waiting.getChatSessionId());
        if (context != null) {
            PushMsgService.pushResult(context, "askUserResult", new JSONObject().fluentPut("id", context.getChatSessionId())
                    .fluentPut("roundId", waiting.getAssistantRoundId()).fluentPut("confirmOptions", answer.getConfirmOptions())
                    .fluentPut("errorCode", errorCode.getCode()));
        }
    }
}
