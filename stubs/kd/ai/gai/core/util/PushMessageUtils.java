// Stand-in for the engine's message pushes: a message chunk or an answer's references.
package kd.ai.gai.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.service.PushMsgService;

public class PushMessageUtils {
    public static void pushMessage(Context context, Message message) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", context.getChatSessionId());
        data.put("taskId", context.getTaskId());
        data.put("index", message.getIndex());
        data.put("content", message.getContent());
        data.put("end", message.isEnd());
        PushMsgService.doPush(context, ResultVoHelper.buildResult("message", data));
    }

    public static void pushChatBottom(Context context, ContextData contextData) {
        PushMsgService.pushResult(context, "chatBottom", contextData);
    }
}
